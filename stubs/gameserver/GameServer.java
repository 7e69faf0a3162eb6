/*
 * Stand-in for the game server: speaks the client's message framing (a kind byte, the length of
 * the data as an int, then the data), logs in the accounts of a text file, answers the client's
 * requests and logs each one it gets. Each character starts each session on map 1, where person 20
 * stands and character 2 walks; it keeps its bag, tasks and quest while the server runs. It starts with
 * 97 of item 347, 5 of 219, 148 of 220 and 3 event boxes (400, each used up by a use) in its bag
 * of 30; on map 42 item 347 lies at two places, in
 * each zone until picked up there. The character wears item 194, whose one option (type 0, "HP +#",
 * ranges of 10) is 100; monsters 1 (kind 202) and 2 (kind 71) live on map 1, monster 3 (kind 60) on
 * map 5; each dies at its second hit and is back at once. Person 25's entry 2 0 gives task 1: kill
 * two of kind 60 on map 5. Typing "trade" asks every character to trade: once it has offered and
 * accepted, the other side gives it item 300. The character is on main quest 7: person 5 of map 1
 * hands out each quest and takes its report; a quest's first step is done by killing a monster. The
 * character is of level 35 unless the accounts file says otherwise, and monster 6 lives in the cave of that level, map 91. A wrong password is refused, and the account then has to wait
 * COOLDOWN seconds before its next login. Typing "drop" on its input ends every session.
 * Each character is in a party with Lan (character 3), who stands in the cave of map 91; the party
 * is sent again at each party request. The bosses of kinds 199, 200 and 198 live on maps 157, 158
 * and 159; each drops money (item 190, of type 19) where it dies. The PLAYER message gives the
 * seconds left of the boss time, 60 from when the character comes to map 157. One effect pool: three
 * frames of icon 900. The images the server sends are plain black squares.
 *
 * Run:  java stubs/gameserver/GameServer.java [port, default 7000] [accounts file]
 *
 * The accounts file has a line per account: user, password, and its characters joined by ","; a
 * character may be followed by ":" and its level.
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class GameServer {

	/** Kinds the client sends. */
	static final int LOGIN = 1, SELECT_CHARACTER = 2, ICON = 3, EFFECT = 4, MOVE = 5, CHANGE_MAP = 6, CHANGE_ZONE = 7, PICK_UP = 8, REVIVE = 9,
			USE_ITEM = 10, TALK = 11, MENU = 12, ATTACK = 13, TRADE_OFFER = 14, TRADE_ACCEPT = 15, SELL = 16, PARTY = 18;

	/** Kinds the server sends. */
	static final int CHARACTERS = 1, LOGIN_REFUSED = 2, ICON_DATA = 3, EFFECT_DATA = 4, ENTER = 5, SKILL = 6, PLAYER = 7, MAP_ITEM = 8,
			ITEM_GONE = 9, BAG = 10, NPC = 11, EVENT = 12, MONSTER = 13, ITEM_TEMPLATE = 14, OPTION_TYPES = 15, TASK = 16, TRADE = 17, QUEST = 18, MENU_FRAME = 19,
			UNIT = 20, PARTY_DATA = 21, EFFECT_POOLS = 22;

	/** Monsters on each map: map, id, kind, x, y. */
	static final int[][] MONSTERS = { { 1, 1, 202, 400, 120 }, { 1, 2, 71, 450, 130 }, { 5, 3, 60, 300, 200 }, { 71, 4, 10, 300, 200 }, { 91, 6, 30, 300, 200 },
			{ 26, 5, 11, 300, 200 }, { 157, 7, 199, 300, 200 }, { 158, 8, 200, 300, 200 }, { 159, 9, 198, 300, 200 } };

	/** Other characters on each map: map, id, x, y. */
	static final int[][] UNITS = { { 1, 2, 160, 120 }, { 91, 3, 320, 200 } };

	static final int MONEY = 190;

	/** People to talk to on each map: map, id, x, y. */
	static final int[][] NPCS = { { 1, 20, 300, 100 }, { 1, 5, 200, 100 } };

	/** Items lying on each map: object id, item id, x, y. Item 347 lies on map 42 at two places. */
	static final int[][] ITEMS = { { 42, 347, 503, 528 }, { 42, 347, 745, 480 } };

	static final int COOLDOWN = 5;

	/** Each request as "kind values", in the order they came. */
	public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	static final Map<String, String[]> accounts = new HashMap<>();

	static final Map<String, Long> refusedUntil = new HashMap<>();

	static final List<Socket> sessions = Collections.synchronizedList(new ArrayList<Socket>());

	/** Each character's world, by user and character index, kept across its sessions. */
	static final Map<String, World> worlds = new java.util.concurrent.ConcurrentHashMap<>();

	static ServerSocket server;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 7000,
				args.length > 1 ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8) : "user secret Hero,Mage\n");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null;)
			if (line.trim().equals("drop"))
				dropAll();
			else if (line.trim().equals("trade"))
				openTrade();
	}

	/** Listens on the port in a thread of its own, with the accounts given as the file's text. */
	public static void start(int port, String accountLines) throws IOException {
		for (String line : accountLines.split("\n"))
			if (line.trim().length() > 0) {
				String[] fields = line.trim().split("\\s+");
				accounts.put(fields[0], fields);
			}
		server = new ServerSocket(port);
		System.out.println("game server on port " + port);
		new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					sessions.add(client);
					new Thread(() -> serve(client)).start();
				}
			} catch (IOException e) {
			}
		}).start();
	}

	public static void stop() throws IOException {
		server.close();
		dropAll();
	}

	public static void openTrade() {
		synchronized (sessions) {
			for (Socket s : sessions)
				try {
					send(new DataOutputStream(s.getOutputStream()), TRADE, new byte[] { 1 });
				} catch (IOException e) {
				}
		}
	}

	/** Ends every session, as a server that goes down does. */
	public static void dropAll() {
		synchronized (sessions) {
			for (Socket s : sessions)
				try {
					s.close();
				} catch (IOException e) {
				}
			sessions.clear();
		}
		System.out.println("dropped every session");
	}

	static void serve(Socket client) {
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			DataOutputStream out = new DataOutputStream(client.getOutputStream());
			String[] account = null;
			World world = null;
			while (true) {
				int kind = in.readByte();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(data));
				if (kind == LOGIN) {
					String user = body.readUTF(), password = body.readUTF(), version = body.readUTF();
					log("login " + user + " " + version);
					account = login(out, user, password);
					continue;
				}
				int[] values = new int[body.readByte()];
				StringBuilder line = new StringBuilder().append(kind);
				for (int i = 0; i < values.length; i++)
					line.append(' ').append(values[i] = body.readInt());
				log(line.toString());
				if (account == null)
					continue;
				if (kind == SELECT_CHARACTER) {
					String[] character = account[2].split(",")[values[0]].split(":");
					world = worlds.computeIfAbsent(account[0] + " " + values[0],
							key -> new World(character[0], character.length > 1 ? Integer.parseInt(character[1]) : 35));
					world.map = 1;
					world.zone = 0;
					world.x = world.y = 100;
					// Two skills: the first just used, so its cooldown shows.
					send(out, SKILL, concat(shortBytes(0), shortBytes(12), intBytes(3000), new byte[] { 1 }));
					send(out, SKILL, concat(shortBytes(1), shortBytes(13), intBytes(5000), new byte[] { 0 }));
					send(out, OPTION_TYPES, concat(new byte[] { 1 }, utf("HP +#"), new byte[] { 0, 6 }));
					for (int item : new int[] { 194, 219, 220, 266, 267, 300, 347, 400, MONEY })
						send(out, ITEM_TEMPLATE, concat(shortBytes(item), shortBytes(5), new byte[] { (byte) (item == MONEY ? 19 : 0), 1 }));
					send(out, EFFECT_POOLS, concat(new byte[] { 1 }, shortBytes(0), new byte[] { 3 }, shortBytes(0), shortBytes(-20), shortBytes(900),
							shortBytes(0), shortBytes(-24), shortBytes(900), shortBytes(0), shortBytes(-28), shortBytes(900)));
					send(out, MENU_FRAME, concat(new byte[] { 5, 2, 1 }, utf("N\u00f3i chuy\u1ec7n"), new byte[] { 1 }, utf("Nhi\u1ec7m v\u1ee5")));
					world.sendAll(out);
					world.sendQuest(out);
					world.sendParty(out);
					send(out, EVENT, concat(new byte[] { 0 }, intBytes(1), shortBytes(194), new byte[] { 1 }, new byte[8], new byte[] { 0, 1, 0 },
							intBytes(100), shortBytes(-1), shortBytes(-1), shortBytes(-1), shortBytes(-1)));
					send(out, ENTER, new byte[0]);
				} else if (world != null && kind >= MOVE)
					world.request(out, kind, values);
				else if (kind == ICON)
					send(out, ICON_DATA, concat(shortBytes(values[0]), prefixed(blankPng(16, 16))));
				else if (kind == EFFECT)
					send(out, EFFECT_DATA, concat(new byte[] { (byte) values[0] }, shortBytes(values[1]),
							prefixed(values[0] == 1 ? oneFrameEffect() : blankPng(16, 16))));
			}
		} catch (IOException e) {
			sessions.remove(client);
		}
	}

	/** What one session's character has and sees: place, life, bag, the items lying around. */
	static class World {
		int map = 1, zone, x = 100, y = 100, hp = 100, nextItem = 1, level;

		String name;

		/** When the boss time ends. */
		long bossUntil;

		World(String name, int level) {
			this.name = name;
			this.level = level;
		}

		/** The character and Lan; the first is the leader. */
		void sendParty(DataOutputStream out) throws IOException {
			send(out, PARTY_DATA, concat(new byte[] { 2 }, intBytes(1), new byte[] { 0 }, utf(name), new byte[] { 1 }, intBytes(3), new byte[] { 0 }, utf("Lan"), new byte[] { 1 }));
		}

		/** The bag: each slot's item and count. */
		List<int[]> bag = new ArrayList<>(java.util.Arrays.asList(new int[] { 347, 97 }, new int[] { 219, 5 }, new int[] { 220, 148 }, new int[] { 400, 3 }));

		Map<Integer, int[]> lying = new HashMap<>();

		/** The monsters of the map: id to kind, x, y, hits left; the task: kind, monster, map, done, goal. */
		Map<Integer, int[]> monsters = new HashMap<>();

		int[] task;

		int questLevel = 7, questStep = -1;

		void sendQuest(DataOutputStream out) throws IOException {
			send(out, QUEST, concat(new byte[] { (byte) questLevel, 1, 5, (byte) questStep },
					questStep < 0 ? new byte[0] : concat(new byte[] { 2 }, utf("\u0110\u00e1nh qu\u00e1i"), utf("B\u00e1o c\u00e1o"))));
		}

		void sendAll(DataOutputStream out) throws IOException {
			for (int slot = 0; slot < bag.size(); slot++)
				sendSlot(out, slot);
			enterMap(out, map);
		}

		void sendSlot(DataOutputStream out, int slot) throws IOException {
			send(out, BAG, concat(new byte[] { (byte) slot }, shortBytes(bag.get(slot)[0]), intBytes(bag.get(slot)[1])));
		}

		/** Adds to the count of the item, in a new slot when the bag holds none. */
		void give(DataOutputStream out, int item, int count) throws IOException {
			int slot = 0;
			while (slot < bag.size() && (bag.get(slot)[0] != item || bag.get(slot)[1] <= 0))
				slot++;
			if (slot == bag.size())
				bag.add(new int[] { item, 0 });
			bag.get(slot)[1] += count;
			sendSlot(out, slot);
		}

		void enterMap(DataOutputStream out, int newMap) throws IOException {
			if (newMap == 157 && (map < 157 || map > 159))
				bossUntil = System.currentTimeMillis() + 60000;
			map = newMap;
			lying.clear();
			sendPlayer(out);
			for (int[] item : ITEMS)
				if (item[0] == map)
					putItem(out, item[1], item[2], item[3]);
			for (int[] npc : NPCS)
				if (npc[0] == map)
					send(out, NPC, concat(shortBytes(npc[1]), shortBytes(npc[2]), shortBytes(npc[3])));
			for (int[] unit : UNITS)
				if (unit[0] == map)
					send(out, UNIT, concat(intBytes(unit[1]), shortBytes(unit[2]), shortBytes(unit[3])));
			monsters.clear();
			for (int[] monster : MONSTERS)
				if (monster[0] == map) {
					monsters.put(monster[1], new int[] { monster[2], monster[3], monster[4], 2 });
					sendMonster(out, monster[1], 4);
				}
		}

		void sendMonster(DataOutputStream out, int id, int status) throws IOException {
			int[] monster = monsters.get(id);
			send(out, MONSTER, concat(shortBytes(id), shortBytes(monster[0]), shortBytes(monster[1]), shortBytes(monster[2]), new byte[] { (byte) status }));
		}

		void sendTask(DataOutputStream out) throws IOException {
			send(out, TASK, concat(new byte[] { (byte) task[0] }, intBytes(task[1]), intBytes(task[2]), utf("T\u00e0 Th\u00fa"), utf(""), intBytes(task[3]), intBytes(task[4])));
		}

		void putItem(DataOutputStream out, int item, int itemX, int itemY) throws IOException {
			int id = nextItem++;
			lying.put(id, new int[] { item, itemX, itemY });
			send(out, MAP_ITEM, concat(intBytes(id), shortBytes(item), shortBytes(itemX), shortBytes(itemY)));
		}

		void sendPlayer(DataOutputStream out) throws IOException {
			send(out, PLAYER, concat(intBytes(1), shortBytes(map), new byte[] { (byte) zone }, shortBytes(x), shortBytes(y), intBytes(hp),
					intBytes(100), intBytes(50), intBytes(50), new byte[] { (byte) level }, shortBytes(1000), shortBytes(700), new byte[] { 30 },
					shortBytes((int) Math.max(0, (bossUntil - System.currentTimeMillis()) / 1000))));
		}

		/**
		 * Moves, changes map or zone, picks up an item within 40 of the character, revives; person
		 * 20's first menu entry gives item 266, and using it gives 267; item 219 used at 365,335 of
		 * map 24 turns into item 220.
		 */
		void request(DataOutputStream out, int kind, int[] values) throws IOException {
			if (kind == MOVE) {
				x = values[0];
				y = values[1];
				sendPlayer(out);
			} else if (kind == CHANGE_MAP) {
				zone = 0;
				x = 100;
				y = 100;
				enterMap(out, values[0]);
			} else if (kind == CHANGE_ZONE) {
				zone = values[0];
				for (int id : lying.keySet())
					send(out, ITEM_GONE, intBytes(id));
				enterMap(out, map);
			} else if (kind == PICK_UP) {
				int[] item = lying.get(values[0]);
				if (item == null || Math.abs(item[1] - x) > 40 || Math.abs(item[2] - y) > 40)
					return;
				lying.remove(values[0]);
				send(out, ITEM_GONE, intBytes(values[0]));
				give(out, item[0], 1);
			} else if (kind == REVIVE) {
				hp = 100;
				sendPlayer(out);
			} else if (kind == TALK && values[0] == 25 && values[1] == 2) {
				task = new int[] { 1, 60, 5, 0, 2 };
				sendTask(out);
			} else if (kind == ATTACK && monsters.containsKey(values[0]) && --monsters.get(values[0])[3] == 0) {
				sendMonster(out, values[0], 0);
				int[] dead = monsters.get(values[0]);
				if (dead[0] >= 198 && dead[0] <= 200)
					putItem(out, MONEY, dead[1], dead[2]);
				if (questStep == 0) {
					questStep = 1;
					sendQuest(out);
				}
				if (task != null && task[1] == monsters.get(values[0])[0]) {
					task[3]++;
					sendTask(out);
				}
				monsters.get(values[0])[3] = 2;
				sendMonster(out, values[0], 4);
			} else if (kind == MENU && values[0] == 5 && values[2] == -1 && questStep != 0) {
				if (questStep >= 1)
					questLevel++;
				questStep = questStep < 0 ? 0 : -1;
				sendQuest(out);
			} else if (kind == SELL && values[0] < bag.size()) {
				bag.get(values[0])[1] = 0;
				sendSlot(out, values[0]);
			} else if (kind == PARTY) {
				sendParty(out);
			} else if (kind == TRADE_OFFER) {
				send(out, TRADE, new byte[] { 2 });
			} else if (kind == TRADE_ACCEPT) {
				give(out, 300, 1);
				send(out, TRADE, new byte[] { 0 });
			} else if (kind == MENU && values[0] == 20 && values[1] == 0) {
				give(out, 266, 1);
			} else if (kind == USE_ITEM && values[0] < bag.size() && bag.get(values[0])[1] > 0) {
				int item = bag.get(values[0])[0];
				if (item == 219 && map == 24 && x == 365 && y == 335) {
					give(out, 219, -1);
					give(out, 220, 1);
				} else if (item == 400) {
					give(out, 400, -1);
				} else if (item == 266) {
					give(out, 266, -1);
					give(out, 267, 1);
				}
			}
		}
	}

	static String[] login(DataOutputStream out, String user, String password) throws IOException {
		String[] account = accounts.get(user);
		long wait = (refusedUntil.getOrDefault(user, 0L) - System.currentTimeMillis() + 999) / 1000;
		if (account == null || !account[1].equals(password) || wait > 0) {
			if (wait <= 0) {
				wait = COOLDOWN;
				refusedUntil.put(user, System.currentTimeMillis() + COOLDOWN * 1000L);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeInt((int) wait);
			data.writeUTF("Sai m\u1eadt kh\u1ea9u, ch\u1edd " + wait + " gi\u00e2y");
			send(out, LOGIN_REFUSED, bytes.toByteArray());
			log("refused " + user + " for " + wait + " s");
			return null;
		}
		String[] characters = account.length > 2 ? account[2].split(",") : new String[0];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeByte(characters.length);
		for (String name : characters)
			data.writeUTF(name.split(":")[0]);
		send(out, CHARACTERS, bytes.toByteArray());
		return account;
	}

	static void log(String line) {
		log.add(line);
		System.out.println("request: " + line);
	}

	static synchronized void send(DataOutputStream out, int kind, byte[] data) throws IOException {
		out.writeByte(kind);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	static byte[] blankPng(int width, int height) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}

	/** Frames of an effect: one 16x16 part, one frame of it, played three times. */
	static byte[] oneFrameEffect() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeByte(1);
		data.write(new byte[] { 0, 0, 0, 16, 16 });
		data.writeShort(1);
		data.writeByte(1);
		data.writeShort(-8);
		data.writeShort(-8);
		data.writeByte(0);
		data.writeShort(3);
		for (int i = 0; i < 3; i++)
			data.writeShort(0);
		return bytes.toByteArray();
	}

	static byte[] shortBytes(int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	static byte[] intBytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	static byte[] utf(String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		return concat(shortBytes(data.length), data);
	}

	static byte[] prefixed(byte[] data) {
		return concat(intBytes(data.length), data);
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts)
			all.write(part, 0, part.length);
		return all.toByteArray();
	}
}
