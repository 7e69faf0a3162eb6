/**
 * Shared helpers of the bots and the message layer.
 */
public final class StringUtil {

	/** The running auto, or null; an auto stops once it is no longer this. */
	public static BlockPacker activeTask;

	/** The point Auto Pk keeps to: where it was started. */
	public static int pkX;

	public static int pkY;

	/** Below these shares of its HP and MP, an auto drinks a potion. */
	public static int hpPercent = 30, mpPercent = 30;

	/** The items the autos sell when the bag is nearly full. */
	public static int[] sellItems = {};

	/** True when the autos pick the item up: it is none they sell. */
	public static boolean isWanted(ItemTemplate item) {
		// Compared by template id; an empty sellItems makes every item wanted.
		for (int i = 0; i < sellItems.length; i++)
			if (sellItems[i] == item.id)
				return false;
		return true;
	}

	/** Asks for the zone again, and so for what lies on it. */
	public static void refresh() {
		Dispatcher.send(Dispatcher.CHANGE_ZONE, new int[] { MapState.zone });
	}

	/** How many more items the bag can take. */
	public static int freeBagSlots() {
		// Negative when the bag holds more than bagSize.
		return Unit.bagSize - Unit.bag.size();
	}

	/** The auto log: each line is shown in the notice bar. */
	public static void log(String line) {
		// Goes both to the console and to the notice bar.
		System.out.println("[AUTO] " + line);
		NoticeBar.enqueueMessage(line, 0, TextRenderer.normal);
	}

	/** Sizes that replace a skill's own draw size while their flags are set. */
	public static boolean useScaled;

	public static boolean useScaledHeight;

	public static int scaledWidth;

	public static int scaledHeight;

	/** Called with each message read from the game server; nothing yet watches them. */
	public static void init(byte kind, byte[] data) {
	}
}
