import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The session with the game server. Each message is its kind byte, the length of its data as an
 * int, then the data. A thread of its own reads the messages and hands each to its handler; when
 * the server drops the session while relogin is wanted, ReloginRunner logs in again. A skill
 * message gives the skill of a slot: its icon, its cooldown in ms, and whether it was just used;
 * the player, map item, bag, monster, template, unit, party and effect pool messages keep the world
 * the bots and effects read; an event goes to ServerListLoader.handlePacket.
 */
public final class ConnectionManager implements Runnable {

	/** The kinds of the messages the game server sends. */
	public static final byte CHARACTERS = 1;

	public static final byte LOGIN_REFUSED = 2;

	public static final byte ICON = 3;

	public static final byte EFFECT = 4;

	public static final byte ENTER = 5;

	public static final byte SKILL = 6;

	public static final byte PLAYER = 7;

	public static final byte MAP_ITEM = 8;

	public static final byte ITEM_GONE = 9;

	public static final byte BAG = 10;

	public static final byte NPC = 11;

	public static final byte EVENT = 12;

	public static final byte MONSTER = 13;

	public static final byte ITEM_TEMPLATE = 14;

	public static final byte OPTION_TYPES = 15;

	public static final byte TASK = 16;

	public static final byte TRADE = 17;

	public static final byte QUEST = 18;

	public static final byte MENU_FRAME = 19;

	public static final byte UNIT = 20;

	public static final byte PARTY = 21;

	public static final byte EFFECT_POOLS = 22;

	/**
	 * One shared session. connect() replaces any earlier one.
	 */
	private static final ConnectionManager instance = new ConnectionManager();

	private SocketClient socket;

	private DataOutputStream out;

	public static ConnectionManager getInstance() {
		return instance;
	}

	public final synchronized void connect(String host, int port) throws IOException {
		// Closes the old socket first. Its reader thread then finds a different socket and ends
		// without starting a relogin.
		shutdown();
		this.socket = new SocketClient(host, port);
		this.out = new DataOutputStream(this.socket.getOutputStream());
		// The reader starts after socket and out are set, so it reads this connection.
		new Thread(this).start();
	}

	public final synchronized boolean isConnected() {
		return this.socket != null;
	}

	/** Writes the message; without a session it is dropped. */
	public final synchronized void send(ServerListLoader31 message) {
		if (this.out == null)
			return;
		try {
			// A message of kind 6 with 10 data bytes goes out as 1 + 4 + 10 = 15 bytes.
			byte[] data = message.toBytes();
			this.out.writeByte(message.kind);
			this.out.writeInt(data.length);
			this.out.write(data);
			this.out.flush();
		} catch (IOException ex) {
			// A failed write ends the session and the message is lost. The reader then finds a
			// different socket, so no relogin starts from here.
			shutdown();
		}
	}

	/** Ends the session; this is no drop, so it starts no relogin. */
	public final synchronized void shutdown() {
		if (this.socket != null)
			this.socket.close();
		this.socket = null;
		this.out = null;
	}

	public final void run() {
		// Kept so that, after the loop, a replaced session can be told apart from the current one.
		SocketClient own = this.socket;
		try {
			DataInputStream in = new DataInputStream(own.getInputStream());
			while (true) {
				byte kind = in.readByte();
				// The whole data is read before handling begins. A message whose handler fails is
				// skipped without breaking the framing.
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				// A handler error is printed, and the next message is still read.
				try {
					handle(new ServerListLoader31(kind, data));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
		}
		// Only the reader of the current socket shuts it down and goes on. After connect or
		// shutdown the socket differs, and this thread just ends.
		synchronized (this) {
			if (this.socket != own)
				return;
			shutdown();
		}
		// Wakes the waiters, because no answer will come on this session.
		ServerLoader7.notifyAllWaiters();
		// On a dropped session with relogin wanted, the login screen comes back and a separate
		// thread logs in again.
		if (NetHelper.relogin) {
			GameScreen.loginScreen.start();
			new Thread(new ReloginRunner()).start();
		}
	}

	/** Hands the message to the code that waits for its kind. */
	public static void handle(ServerListLoader31 message) throws IOException {
		DataInputStream in = message.getDataIn();
		switch (message.kind) {
		case CHARACTERS:
			// A character list means the login was accepted, so the login wait is cleared.
			GameScreen.loginCooldown = 0;
			// A count byte comes first, then each name.
			String[] names = new String[in.readByte()];
			for (int i = 0; i < names.length; i++)
				names[i] = in.readUTF();
			// During a relogin no character choice is shown.
			if (!NetHelper.relogin)
				((LoginScreen) GameScreen.loginScreen).chooseCharacter(names);
			break;
		case LOGIN_REFUSED:
			// The wait in seconds comes first, then the reason text.
			GameScreen.loginCooldown = in.readInt();
			String reason = in.readUTF();
			if (!NetHelper.relogin)
				GameScreen.showError(reason);
			break;
		case ICON:
			Drawer.cacheIcon(in.readShort(), NetHelper.readPrefixedBytes(message));
			break;
		case EFFECT:
			byte type = in.readByte();
			short id = in.readShort();
			// Type 1 is cached by cacheSprite, and any other type by cacheScript.
			if (type == 1)
				EffectManager.cacheSprite(id, NetHelper.readPrefixedBytes(message));
			else
				EffectManager.cacheScript(id, NetHelper.readPrefixedBytes(message));
			break;
		case SKILL:
			short slot = in.readShort();
			ServerLoader3 skill = ServerListLoader35.getSkill(slot);
			// The first message for a slot creates and registers the skill. Later messages update
			// the same object.
			if (skill == null) {
				skill = new ServerLoader3();
				skill.slotIndex = slot;
				skill.image = new ServerSync5();
				ServerListLoader35.registerSkill(skill);
			}
			skill.image.icon = in.readShort();
			skill.cooldown = in.readInt();
			// When set, the cooldown is counted from the local clock at the moment the message is
			// handled.
			if (in.readBoolean())
				skill.lastUsed = System.currentTimeMillis();
			break;
		case PLAYER:
			Unit player = Unit.getCurrent();
			player.id = in.readInt();
			int map = in.readShort();
			// Compared before MapState.map is overwritten. Otherwise the map change would not be
			// seen.
			if (map != MapState.map)
				Session.reset();
			MapState.map = map;
			MapState.zone = in.readByte();
			player.x = in.readShort();
			player.y = in.readShort();
			player.hp = in.readInt();
			player.maxHp = in.readInt();
			player.mp = in.readInt();
			player.maxMp = in.readInt();
			player.level = in.readByte();
			Registry.mapWidth = in.readShort();
			Registry.mapHeight = in.readShort();
			Unit.bagSize = in.readByte();
			Unit.bossTimeLeft = in.readShort();
			break;
		case EVENT:
			new ServerListLoader().handlePacket(message);
			break;
		case MONSTER:
			short monster = in.readShort();
			Candidate seen = null;
			// Monsters are matched by id. A new id adds a blank monster, which the reads below
			// fill in.
			for (int i = 0; i < Registry.monsters.size(); i++)
				if (((Candidate) Registry.monsters.elementAt(i)).id == monster)
					seen = (Candidate) Registry.monsters.elementAt(i);
			if (seen == null)
				Registry.monsters.addElement(seen = new Candidate(monster, false, false, false, false, false, (short) 0, 1, 0, 0, 0, (short) 0, (short) 0, (byte) 0, (byte) 0, false, false));
			seen.kind = in.readShort();
			seen.x = in.readShort();
			seen.y = in.readShort();
			seen.status = in.readByte();
			break;
		case ITEM_TEMPLATE:
			ItemTemplate template = new ItemTemplate();
			template.id = in.readShort();
			template.rangeStart = in.readShort();
			template.type = in.readByte();
			template.stackable = in.readBoolean();
			ServerCommandLoader.register(template);
			break;
		case TASK:
			ServerConnector12 task = new ServerConnector12(in.readByte(), in.readInt(), in.readInt(), in.readUTF(), in.readUTF(), in.readInt(), in.readInt());
			// Tasks are keyed by kind. A known kind gets its monster kind, map and counts updated
			// and keeps its other fields.
			ServerConnector12 known = Registry.task(task.kind);
			if (known == null)
				Registry.tasks.addElement(task);
			else {
				known.monsterKind = task.monsterKind;
				known.map = task.map;
				known.done = task.done;
				known.needed = task.needed;
			}
			break;
		case QUEST:
			Unit.getCurrent().questNumber = in.readByte();
			Registry.questMap = in.readByte();
			Registry.questPerson = in.readByte();
			Quest quest = null;
			byte step = in.readByte();
			// A negative step means there is no quest, and quest becomes null.
			if (step >= 0) {
				quest = new Quest();
				quest.step = step;
				quest.steps = new String[in.readByte()];
				for (int i = 0; i < quest.steps.length; i++)
					quest.steps[i] = in.readUTF();
			}
			Unit.getCurrent().quest = quest;
			break;
		case MENU_FRAME:
			MenuFrame frame = new MenuFrame();
			// The menu index byte comes first. A new frame replaces any earlier one at that index.
			Registry.menus[in.readByte()] = frame;
			frame.rows = new String[in.readByte()][];
			for (int i = 0; i < frame.rows.length; i++) {
				frame.rows[i] = new String[in.readByte()];
				for (int j = 0; j < frame.rows[i].length; j++)
					frame.rows[i][j] = in.readUTF();
			}
			break;
		case TRADE:
			byte state = in.readByte();
			// State 0 means no trade. State 2 sets the trade status to 1, and any other state sets
			// it to 0.
			Registry.trading = state != 0;
			Registry.getTrade().status = state == 2 ? 1 : 0;
			break;
		case OPTION_TYPES:
			Registry.optionTemplates = new ServerListLoader10[in.readByte()];
			for (int i = 0; i < Registry.optionTemplates.length; i++) {
				Registry.optionTemplates[i] = new ServerListLoader10();
				Registry.optionTemplates[i].text = in.readUTF();
				Registry.optionTemplates[i].format = in.readByte();
				Registry.optionTemplates[i].category = in.readByte();
			}
			break;
		case MAP_ITEM:
			ServerListLoader8 item = new ServerListLoader8();
			item.id = in.readInt();
			item.template = ServerCommandLoader.lookup(in.readShort());
			item.x = in.readShort();
			item.y = in.readShort();
			Registry.mapItems.addElement(item);
			break;
		case ITEM_GONE:
			int gone = in.readInt();
			// Walks backwards so that a removal does not skip the next element. Every item with
			// the id is marked gone and removed.
			for (int i = Registry.mapItems.size() - 1; i >= 0; i--) {
				ServerListLoader8 lying = (ServerListLoader8) Registry.mapItems.elementAt(i);
				if (lying.id == gone) {
					lying.gone = true;
					Registry.mapItems.removeElementAt(i);
				}
			}
			break;
		case BAG:
			byte bagSlot = in.readByte();
			Route held = null;
			// Bag entries are keyed by slot. A count of 0 or less removes the entry, even one
			// added just now.
			for (int i = 0; i < Unit.bag.size(); i++)
				if (((Route) Unit.bag.elementAt(i)).id == bagSlot)
					held = (Route) Unit.bag.elementAt(i);
			if (held == null) {
				held = new Route();
				held.id = bagSlot;
				Unit.bag.addElement(held);
			}
			held.template.id = in.readShort();
			held.count = in.readInt();
			if (held.count <= 0)
				Unit.bag.removeElement(held);
			break;
		case NPC:
			Unit npc = new Unit();
			npc.id = in.readShort();
			npc.x = in.readShort();
			npc.y = in.readShort();
			// NPCs are always appended, so a repeated id gives a second entry.
			Registry.npcs.addElement(npc);
			break;
		case UNIT:
			int unitId = in.readInt();
			Unit unit = Registry.findUnit(unitId);
			if (unit == null) {
				Registry.units.addElement(unit = new Unit());
				unit.id = unitId;
			}
			unit.x = in.readShort();
			unit.y = in.readShort();
			Entry.updateAll();
			break;
		case PARTY:
			// Each party message replaces the whole party. partyNames leaves out the player's own
			// character.
			Registry.party.removeAllElements();
			Registry.partyNames.removeAllElements();
			for (int i = in.readByte(); i > 0; i--) {
				Entry member = new Entry(in.readInt(), in.readByte(), in.readUTF(), in.readBoolean());
				Registry.party.addElement(member);
				if (member.id != Unit.getCurrent().id)
					Registry.partyNames.addElement(member.label);
			}
			// The first member is taken as leader. An empty party leaves partyLeader null.
			Registry.partyLeader = Registry.party.isEmpty() ? null : (Entry) Registry.party.elementAt(0);
			break;
		case EFFECT_POOLS:
			Registry.effectPools = new ServerConnector6[in.readByte()];
			for (int i = 0; i < Registry.effectPools.length; i++) {
				ServerConnector6 pool = Registry.effectPools[i] = new ServerConnector6();
				pool.timeout = in.readShort();
				pool.frames = new ServerConnector7[in.readByte()];
				for (int j = 0; j < pool.frames.length; j++) {
					pool.frames[j] = new ServerConnector7();
					pool.frames[j].dx = in.readShort();
					pool.frames[j].dy = in.readShort();
					pool.frames[j].icon = in.readShort();
				}
			}
			break;
		case ENTER:
			// Entering the game closes any dialog and starts the world screen.
			Session.loaded = true;
			GameScreen.pendingScreen = null;
			GameScreen.worldScreen.start();
			break;
		}
	}
}
