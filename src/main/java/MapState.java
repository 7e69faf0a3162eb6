/**
 * The current map and zone.
 */
public final class MapState {

	public static int map = -1;

	public static int zone;

	/** The items lying on the map: known for the current map only. */
	public static StringList itemsOn(int id) {
		// Other maps' items are not kept, so asking for them gives a fresh empty list, not a
		// shared one.
		return id == map ? Registry.mapItems : new StringList();
	}

	/** True on the village, map 1, where the people who hand out tasks stand. */
	public static boolean isVillage(int id) {
		return id == 1;
	}

	/** Shown in the top message instead of the queued text, while set. */
	public static String overrideText;
}
