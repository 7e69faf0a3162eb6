/**
 * An auto: a bot that plays by itself. The running one is StringUtil.activeTask, and a thread of
 * its own calls update() while it stays the running one; the auto ends itself by clearing it.
 */
public abstract class BlockPacker implements Runnable {

	/** The map and zone the auto works in, and a point on that map; -1 where any will do. */
	protected int workMap = -1;

	protected int workZone = -1;

	protected int posX = -1;

	protected int posY = -1;

	/** The items lying on the auto's map when it started. */
	protected StringList items;

	/** Starts the auto once it is chosen. */
	public void begin() {
		start();
	}

	public void start() {
		prepare();
	}

	/** Forgets the point the auto went for. */
	public void prepare() {
		this.posX = -1;
		this.posY = -1;
	}

	/** One step of the auto. */
	protected abstract void update();

	/** Makes the auto the running one, and runs it. */
	public static void launch(BlockPacker auto) {
		// Set before the thread starts. Otherwise run() would find another task running and end at
		// once.
		StringUtil.activeTask = auto;
		auto.begin();
		new Thread(auto).start();
	}

	public final void run() {
		// Ends once another auto is launched or activeTask is cleared. An exception in one step is
		// printed, and the next step still runs 200 ms later.
		while (StringUtil.activeTask == this) {
			try {
				update();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			NetHelper.sleepQuietly(200L);
		}
	}

	/** True when the character is dead. */
	public static boolean isDead(Unit unit) {
		// An hp of zero counts as dead.
		return unit.hp <= 0;
	}

	/** Revives the player's dead character; wait gives it time to stand up again. */
	public static void revive(boolean wait) {
		Dispatcher.send(Dispatcher.REVIVE, new int[0]);
		// Waits 2 s with wait, and 0.5 s without.
		NetHelper.sleepQuietly(wait ? 2000L : 500L);
	}

	/**
	 * Goes to the map, then to its zone, then to the point, one step per call; a negative zone
	 * keeps the zone, a negative x the point.
	 */
	protected void goTo(int map, int zone, int x, int y) {
		// Makes only one of the three moves per call. The caller calls again until map, zone and
		// point all match.
		Unit player = Unit.getCurrent();
		if (MapState.map != map) {
			Dispatcher.send(Dispatcher.CHANGE_MAP, new int[] { map });
			// Waits at most 25 × 200 ms = 5 s for the server to report the new map. It returns
			// after that whether or not the map changed.
			for (int i = 0; i < 25 && MapState.map != map; i++)
				NetHelper.sleepQuietly(200L);
		} else if (zone >= 0 && MapState.zone != zone) {
			changeZone(zone);
		} else if (x >= 0 && (player.x != x || player.y != y)) {
			Unit.walkTo(x, y);
		}
	}

	/** Fights the monsters of that kind (-1: any): goes to a live one and attacks it with that skill. */
	protected void fight(int kind, int skill) {
		for (int i = 0; i < Registry.monsters.size(); i++) {
			Candidate monster = (Candidate) Registry.monsters.elementAt(i);
			// Status 0 and 1 mean dead or dying, so only a higher status is attacked.
			if ((kind < 0 || monster.kind == kind) && monster.status > 1) {
				// Only the first match is attacked on each call.
				Unit.walkTo(monster.x, monster.y);
				Dispatcher.send(Dispatcher.ATTACK, new int[] { monster.id, skill });
				return;
			}
		}
	}

	/** Picks up an item of that kind (-1: any) lying on the map: goes to it and picks it up. */
	protected void pickUp(int item) {
		for (int i = 0; i < Registry.mapItems.size(); i++) {
			ServerListLoader8 lying = (ServerListLoader8) Registry.mapItems.elementAt(i);
			// Only the first matching item is gone for on each call.
			if (item < 0 || lying.template.id == item) {
				Unit.walkTo(lying.x, lying.y);
				Dispatcher.getInstance().pickUp(lying.id);
				return;
			}
		}
	}

	/** The first of the skill slots that is not cooling down; the first one when all are. */
	protected int pick(int first, int second, int third) {
		int[] slots = { first, second, third };
		for (int i = 0; i < slots.length; i++) {
			ServerLoader3 skill = ServerListLoader35.getSkill((short) slots[i]);
			if (skill != null && !skill.isCoolingDown())
				return slots[i];
		}
		return first;
	}

	/** Moves to that zone of the current map. */
	protected void changeZone(int zone) {
		Dispatcher.send(Dispatcher.CHANGE_ZONE, new int[] { zone });
		// Waits at most 5 s, the same as goTo waits for a map.
		for (int i = 0; i < 25 && MapState.zone != zone; i++)
			NetHelper.sleepQuietly(200L);
	}
}
