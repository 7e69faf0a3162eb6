/**
 * The current map (mode) and zone (flagsTotal).
 */
public final class MapState {

	public static int mode = -1;

	public static int flagsTotal;

	/** Shown in the top message instead of the queued text, while set. */
	public static String overrideText;
}
