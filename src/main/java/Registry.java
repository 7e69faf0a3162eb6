import javax.microedition.lcdui.Image;

/**
 * Global lists and lookups, and the images the screens share.
 */
public final class Registry {

	public static Image buttonImage = ResourceLoader.blank(GameScreen2.tileHeight, GameScreen2.selectedIndex, 0x6A4A20);

	public static Image buttonPressedImage = ResourceLoader.blank(GameScreen2.tileHeight, GameScreen2.selectedIndex, 0xA07030);

	/** Icons and their images by id. */
	public static ServerListCache icons = new ServerListCache();

	/** Effect pools by index, the units on the map, and the timed labels. */
	public static ServerConnector6[] slots = new ServerConnector6[0];

	public static StringList registered = new StringList();

	/** The items lying on the current map. */
	public static StringList serverList = new StringList();

	/** The item option templates by id. */
	public static ServerListLoader10[] types = new ServerListLoader10[0];

	public static StringList sessions = new StringList();

	/** While set, the top message is not drawn. */
	public static boolean locked;

	public static Image sheet0, sheet1, sheet2, sheet3, sheet4, sheet5;
}
