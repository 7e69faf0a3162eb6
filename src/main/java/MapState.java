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

	/** Shown in the top message instead of the queued text, while set. */
	public static String overrideText;
}
