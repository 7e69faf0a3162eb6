/**
 * A character on the map: the player's own one and the others.
 */
public final class Unit {

	private static final Unit NONE = new Unit();

	/** Position of the feet on the map, and the height of the body above them. */
	public int x;

	public int y;

	public int top;

	/** The chat bubble the unit shows, or null. */
	public TextPage next;

	/** The unit that stands for no unit. */
	public static Unit none() {
		return NONE;
	}
}
