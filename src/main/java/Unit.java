/**
 * A character on the map: the player's own one and the others.
 */
public final class Unit {

	/**
	 * none() returns this same object every time, so callers can compare by identity.
	 */
	private static final Unit NONE = new Unit();

	/**
	 * A single object for the player's character; Session.reset puts it back into units.
	 */
	private static final Unit current = new Unit();

	/** While set, an auto revives the player's character when it dies. */
	public static boolean autoRevive = true;

	/** The items in the player's bag, and how many it can hold. */
	public static StringList bag = new StringList();

	public static int bagSize;

	/** The skill slots the autos fight with. */
	public static int firstSkill = 0, secondSkill = 1, thirdSkill = 2;

	public int id;

	/** Position of the feet on the map, and the height of the body above them. */
	public int x;

	public int y;

	public int height;

	public int width;

	public int hp;

	public int maxHp;

	public int mp;

	public int maxMp;

	/** The character's level; the number of the main quest it is on, and that quest, or null. */
	public int level;

	public int questNumber;

	public Quest quest;

	/** The state the server gives the character: with 1 it may take item 218. */
	public int state;

	/** Seconds left of the cave's boss time. */
	public static int bossTimeLeft;

	/** The chat bubble the unit shows, or null. */
	public TextPage bubble;

	/** The five items the unit wears, and the monster that follows it, or null. */
	public Route[] worn = new Route[5];

	public Candidate follower;

	/** What the unit aims at, and what flies to it (ServerListLoader21); released: taken off the map then. */
	public Unit primaryTarget, secondaryTarget;

	public ServerListLoader21 projectile;

	/** The effects on the unit (ServerConnector5). */
	public StringList effects = new StringList();

	public boolean shouldRelease;

	public final void clearFlags() {
		// Drops both aim targets; every other field is kept.
		primaryTarget = secondaryTarget = null;
	}

	public final void release() {
		// Removes only from Registry.units; other lists keep their references.
		Registry.units.removeElement(this);
	}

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
	public static int countInBag(int item) {
		Route held = getItem(item);
		// 0 when the bag holds none; if several slots hold the item, only the first slot's count
		// is read.
		return held == null ? 0 : held.count;
	}

	/** The bag's slot holding the item, or null. */
	public static Route getItem(int item) {
		for (int i = 0; i < bag.size(); i++)
			if (((Route) bag.elementAt(i)).template.id == item)
				return (Route) bag.elementAt(i);
		return null;
	}

	/** The bag slot of the item, or -1 when the bag holds none. */
	public final int bagSlot(int item) {
		Route held = getItem(item);
		// Gives the slot's id, not its position in the bag list.
		return held == null ? -1 : held.id;
	}

	/** Uses the bag's item of that id, a potion, when the bag holds one. */
	public final void usePotion(int item) {
		int slot = bagSlot(item);
		// Nothing is sent when the bag lacks the item.
		if (slot >= 0)
			Dispatcher.getInstance().useItem(slot);
	}

	/** Walks the player's character to the point. */
	public static void walkTo(int x, int y) {
		// Only sends the point; this unit's x and y are not changed here.
		Dispatcher.send(Dispatcher.MOVE, new int[] { x, y });
	}
}
