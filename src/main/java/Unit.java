import java.util.Hashtable;

/**
 * A character on the map: the player's own one and the others.
 */
public final class Unit {

	private static final Unit NONE = new Unit();

	private static final Unit current = new Unit();

	/** The player's bag: the count of each item id. */
	private static final Hashtable bag = new Hashtable();

	public int id;

	/** Position of the feet on the map, and the height of the body above them. */
	public int x;

	public int y;

	public int top;

	public int hp;

	public int maxHp;

	public int mp;

	public int maxMp;

	public int level;

	/** The chat bubble the unit shows, or null. */
	public TextPage next;

	/** The item on the map the character goes for, or null. */
	public ServerListLoader8 target;

	/** The player's own character. */
	public static Unit getCurrent() {
		return current;
	}

	/** The unit that stands for no unit. */
	public static Unit none() {
		return NONE;
	}

	/** How many of the item the player's bag holds. */
	public static int tryAction(int item) {
		Integer count = (Integer) bag.get(new Integer(item));
		return count == null ? 0 : count.intValue();
	}

	public static void setItemCount(int item, int count) {
		bag.put(new Integer(item), new Integer(count));
	}

	/** Walks the player's character to the point. */
	public static void setPosition(int x, int y) {
		Dispatcher.send(Dispatcher.MOVE, new int[] { x, y });
	}
}
