import java.io.IOException;

/**
 * The requests to the game server: each method writes one message to the session. The message
 * kinds are the first byte of each message the client sends.
 */
public final class Dispatcher {

	/**
	 * Kinds of the messages the client sends. Their numbers are separate from the kinds the server
	 * sends.
	 */
	public static final byte LOGIN = 1;

	public static final byte SELECT_CHARACTER = 2;

	public static final byte ICON = 3;

	public static final byte EFFECT = 4;

	public static final byte MOVE = 5;

	public static final byte CHANGE_MAP = 6;

	public static final byte CHANGE_ZONE = 7;

	public static final byte PICK_UP = 8;

	public static final byte REVIVE = 9;

	public static final byte USE_ITEM = 10;

	public static final byte TALK = 11;

	public static final byte MENU = 12;

	public static final byte ATTACK = 13;

	public static final byte TRADE_OFFER = 14;

	public static final byte TRADE_ACCEPT = 15;

	public static final byte SELL = 16;

	public static final byte BUY = 17;

	public static final byte PARTY = 18;

	private static final Dispatcher instance = new Dispatcher();

	public static Dispatcher getInstance() {
		return instance;
	}

	public final void sendLogin(String user, String password, String version) {
		// Login carries three strings instead of the int list the other requests use.
		ServerListLoader31 message = new ServerListLoader31(LOGIN);
		// An IOException here is ignored, and the message is sent with whatever was written.
		try {
			message.getDataOut().writeUTF(user);
			message.getDataOut().writeUTF(password);
			message.getDataOut().writeUTF(version);
		} catch (IOException ex) {
		}
		ConnectionManager.getInstance().send(message);
	}

	/** Enters the game with the account's character of that index. */
	public final void selectCharacter(int character) {
		send(SELECT_CHARACTER, new int[] { character });
	}

	/** Asks for an icon's image. */
	public final void requestIcon(short icon) {
		send(ICON, new int[] { icon });
	}

	/** Asks for an effect's frames (type 1) or image (type 0). */
	public final void requestEffect(byte type, short effect) {
		send(EFFECT, new int[] { type, effect });
	}

	/** Chooses the entry of the person's menu. */
	public final void chooseMenuEntry(int npc, int entry, int subEntry) {
		send(MENU, new int[] { npc, entry, subEntry });
	}

	/** Uses the item in that bag slot. */
	public final void useItem(int slot) {
		send(USE_ITEM, new int[] { slot });
	}

	/** Buys count of the item at that index of the shop. */
	public final void buy(int shop, int index, int count) {
		send(BUY, new int[] { shop, index, count });
	}

	/** Asks for where the party's people are. */
	public final void requestParty() {
		send(PARTY, new int[0]);
	}

	/** The request of that kind for the units. */
	public final void send(StringList names, StringList units, int kind) {
		// Only the units' ids are sent, in list order.
		int[] ids = new int[units.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = ((Unit) units.elementAt(i)).id;
		send((byte) kind, ids);
	}

	/** Sells the item in that bag slot. */
	public final void sell(int slot) {
		send(SELL, new int[] { slot });
	}

	/** Picks up the item lying on the map under that id. */
	public final void pickUp(int item) {
		send(PICK_UP, new int[] { item });
	}

	/** Offers the money and the bag slots of the items in the open trade. */
	public final void offerTrade(int money, Route[] items) {
		// One slot for the money plus one per item. Empty item slots are skipped and the array is
		// trimmed: money 500 with items {slot 3, null, slot 7} sends [500, 3, 7].
		int[] values = new int[items.length + 1];
		int count = 0;
		values[count++] = money;
		for (int i = 0; i < items.length; i++)
			if (items[i] != null)
				values[count++] = items[i].id;
		int[] offered = new int[count];
		System.arraycopy(values, 0, offered, 0, count);
		send(TRADE_OFFER, offered);
	}

	/** Accepts the open trade. */
	public final void acceptTrade() {
		send(TRADE_ACCEPT, new int[0]);
	}

	/** A message of the kind with its values: their count, then each as an int. */
	static void send(byte kind, int[] values) {
		ServerListLoader31 message = new ServerListLoader31(kind);
		try {
			message.getDataOut().writeByte(values.length);
			for (int i = 0; i < values.length; i++)
				message.getDataOut().writeInt(values[i]);
		} catch (IOException ex) {
		}
		ConnectionManager.getInstance().send(message);
	}
}
