/**
 * The current map and zone.
 */
public final class MapState {

	/** Shown in the top message instead of the queued text, while set. */
	public static String overrideText;
}
