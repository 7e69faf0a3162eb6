import javax.microedition.lcdui.Image;

/**
 * Global lists and lookups, and the images the screens share.
 */
public final class Registry {

	/**
	 * Plain fills sized from GameScreen2, so changing the button size there resizes them; the
	 * pressed one is a lighter shade.
	 */
	public static Image buttonImage = ResourceLoader.blank(GameScreen2.buttonWidth, GameScreen2.buttonHeight, 0x6A4A20);

	public static Image buttonPressedImage = ResourceLoader.blank(GameScreen2.buttonWidth, GameScreen2.buttonHeight, 0xA07030);

	/** Icons and their images by id. */
	public static ServerListCache icons = new ServerListCache();

	/** Effect pools by index, the units on the map, and the timed labels. */
	public static ServerConnector6[] effectPools = new ServerConnector6[0];

	public static StringList units = new StringList();

	/** The people of the current map one can talk to. */
	public static StringList npcs = new StringList();

	/** The items lying on the current map. */
	public static StringList mapItems = new StringList();

	/** The item option templates by id. */
	public static ServerListLoader10[] optionTemplates = new ServerListLoader10[0];

	public static StringList labels = new StringList();

	/** The monsters of the current map, the party (Entry), the flying projectiles. */
	public static StringList monsters = new StringList();

	public static StringList party = new StringList();

	/** The names of the party the autos wait for, and their leader; null when there is none. */
	public static StringList partyNames = new StringList();

	public static Entry partyLeader;

	/** While a trade is open: the items offered in it, and its state (ServerSync2: value, stage in
	 * type, and status 1 once the other side has locked its offer). */
	public static boolean trading;

	public static Route[] tradeItems;

	/**
	 * Only one trade object exists; every call returns it, and it is reused from one trade to the
	 * next.
	 */
	private static final ServerSync2 trade = new ServerSync2();

	public static ServerSync2 getTrade() {
		return trade;
	}

	/** The people's menus by their id; the map and the person that hand out the next main quest. */
	public static MenuFrame[] menus = new MenuFrame[128];

	public static byte questMap, questPerson;

	public static byte getQuestMap() {
		return questMap;
	}

	public static byte getQuestPerson() {
		return questPerson;
	}

	/** The person has left the map. */
	public static void removePerson(byte id) {
		// When no person matches, null is passed and Vector removes nothing unless the list holds
		// a null.
		npcs.removeElement(findPerson(id));
	}

	/** The character's tasks (ServerConnector12); kind is the kind of task. */
	public static StringList tasks = new StringList();

	public static ServerConnector12 task(int kind) {
		// The first task of the kind wins; null when the character has none of it.
		for (int i = 0; i < tasks.size(); i++)
			if (((ServerConnector12) tasks.elementAt(i)).kind == kind)
				return (ServerConnector12) tasks.elementAt(i);
		return null;
	}

	public static StringList handlers = new StringList();

	/** The bounds of the current map. */
	public static int mapLeft, mapTop, mapWidth, mapHeight;

	/** Images by id (SpriteLayout). */
	public static java.util.Hashtable images = new java.util.Hashtable();

	/** The person of the current map with that id, or null. */
	public static Unit findPerson(int id) {
		return find(npcs, id);
	}

	/** The unit on the current map with that id, or null. */
	public static Unit findUnit(int id) {
		return find(units, id);
	}

	private static Unit find(StringList units, int id) {
		// Linear search by id; if ids repeat, the first match wins.
		for (int i = 0; i < units.size(); i++)
			if (((Unit) units.elementAt(i)).id == id)
				return (Unit) units.elementAt(i);
		return null;
	}

	/** Talks to the person and opens the entry of its menu. */
	public static void talk(int npc, int entry, int subEntry) {
		// Sent as three ints in this order: person, entry, sub-entry.
		Dispatcher.send(Dispatcher.TALK, new int[] { npc, entry, subEntry });
	}

	/** While set, the top message is not drawn. */
	public static boolean locked;

	public static Image sheet0, sheet1, sheet2, sheet3, sheet4, sheet5;
}
