/**
 * The current map (mode) and zone (flagsTotal).
 */
public final class MapState {

	public static int mode = -1;

	public static int flagsTotal;

	/** The items lying on the map: known for the current map only. */
	public static StringList load(int map) {
		return map == mode ? Registry.serverList : new StringList();
	}

	/** True on the village, map 1, where the people who hand out tasks stand. */
	public static boolean isPaused(int map) {
		return map == 1;
	}

	/** Shown in the top message instead of the queued text, while set. */
	public static String overrideText;
}
