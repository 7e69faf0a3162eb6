/*
 * Starts the emulator once, then sets Registry, Unit and MapState statics directly and checks the
 * model classes against them. Each test empties the vectors it filled so the next one starts
 * clean. Server events are simulated by the event helper, which builds a kind-12 message and
 * passes it to ServerListLoader.handlePacket.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the world model rests on: option labels, map bounds, lookups, the event message, a task not yet handed out. */
public class WorldRulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	/**
	 * Replaces Registry.optionTemplates with a single template at index 0, with text "+#" and the
	 * given format and category. The option then refers to template 0 with the given amount.
	 */
	static ServerListLoader9 option(int port, int category, int amount) {
		ServerListLoader10 type = new ServerListLoader10();
		type.text = "+#";
		type.format = port;
		type.category = category;
		Registry.optionTemplates = new ServerListLoader10[] { type };
		return new ServerListLoader9(0, amount);
	}

	@Test
	public void optionLabelsAndRanges() {
		// Format 9 shows the amount divided by 100 with trailing zeros dropped: 105 gives "+1.05",
		// 110 gives "+1.1" and 200 gives "+2". Under format 0 the category sets the width of the
		// range: category 0 gives 50 (71-120 for 120), category 2 gives 5, category 16 gives 3,
		// and category 99 shows no range.
		assertEquals("+1.05", option(9, 99, 105).getLabel());
		assertEquals("+1.1", option(9, 99, 110).getDetail());
		assertEquals("+2", option(9, 99, 200).getLabel());
		assertEquals("+120 (71-120)", option(0, 0, 120).getDetail());
		assertEquals("+20 (16-20)", option(0, 2, 20).getDetail());
		assertEquals("+9 (7-9)", option(0, 16, 9).getDetail());
		assertEquals("+9", option(0, 99, 9).getDetail());
	}

	@Test
	public void mapBoundsLeaveThirtyBelow() {
		// With these bounds x runs from 10 to 110 and y up to 200 plus 30. So (110, 230) can move,
		// while x of 9 or 111, or y of 231, cannot.
		Registry.mapLeft = 10;
		Registry.mapTop = 0;
		Registry.mapWidth = 100;
		Registry.mapHeight = 200;
		Registry.monsters.removeAllElements();
		assertTrue(new Player(110, 230).canMove());
		assertFalse(new Player(9, 50).canMove());
		assertFalse(new Player(111, 50).canMove());
		assertFalse(new Player(50, 231).canMove());
		// A monster of kind 202 in state 8 blocks every move.
		Candidate block = new Candidate((short) 1, false, false, false, false, false, (short) 202, 1, 0, 0, 0, (short) 0, (short) 0, (byte) 4, (byte) 8, false, false);
		Registry.monsters.addElement(block);
		Player player = new Player(50, 50);
		// Building a Player records the blocking monster in the static activeBlock.
		assertSame(block, Player.activeBlock);
		assertFalse(player.canMove());
		Registry.monsters.removeAllElements();
	}

	@Test
	public void partyEntriesFindTheirUnits() {
		// An Entry resolves its unit from its id when built: the current unit on a match, then
		// Registry.units, and null when neither has it.
		Unit other = new Unit();
		other.id = 77;
		Registry.units.addElement(other);
		Unit.getCurrent().id = 5;
		assertSame(Unit.getCurrent(), new Entry(5, (byte) 0, "me", true).unit);
		Entry first = new Entry(77, (byte) 1, "a", true), second = new Entry(77, (byte) 2, "b", true);
		assertSame(other, first.unit);
		assertNull(new Entry(78, (byte) 3, "c", true).unit);
		Registry.party.addElement(first);
		Registry.party.addElement(second);
		// After clearByNumber(77) only the first entry has lost its unit; the second keeps it.
		// updateAll resolves the first one again.
		Entry.clearByNumber(77);
		assertNull(first.unit);
		assertSame(other, second.unit);
		Entry.updateAll();
		assertSame(other, first.unit);
		Registry.party.removeAllElements();
		Registry.units.removeAllElements();
	}

	/**
	 * The fields are pairs of a size and a value: 1 writes a byte, 2 a short, and anything else an
	 * int. For example, (1, 1, 4, 5) writes byte 1 and then int 5.
	 */
	static void event(int... fields) throws Exception {
		ServerListLoader31 message = new ServerListLoader31((byte) 12);
		DataOutputStream out = message.getDataOut();
		for (int i = 0; i < fields.length; i += 2)
			if (fields[i] == 1)
				out.writeByte(fields[i + 1]);
			else if (fields[i] == 2)
				out.writeShort(fields[i + 1]);
			else
				out.writeInt(fields[i + 1]);
		// The bytes written through getDataOut are rewrapped into a new message of the same kind
		// before they are handled.
		new ServerListLoader().handlePacket(new ServerListLoader31((byte) 12, message.toBytes()));
	}

	@Test
	public void eventsSetTheFollowerAndTheTimedLabels() throws Exception {
		Unit player = Unit.getCurrent();
		player.id = 5;
		player.x = 100;
		player.y = 200;
		// Event type 1 for unit 5 (the player) with kind 30 gives a follower of kind 30 at y 160,
		// which is 40 above the player's 200. The same event with kind 0 and a last byte of 0
		// removes the follower.
		event(1, 1, 4, 5, 2, 30, 1, 1);
		assertEquals(30, player.follower.kind);
		assertEquals(160, player.follower.y);
		event(1, 1, 4, 5, 2, 0, 1, 0);
		assertNull(player.follower);

		Registry.labels.removeAllElements();
		// Event type 2 with -1 in its int field adds no label, while 60 adds one. A second event
		// with the same first fields, but 3 and -2 at the end, still leaves one label, now with
		// index 3 and marked expired.
		event(1, 2, 2, 9, 2, 0, 4, -1, 2, 1, 1, 0);
		assertEquals(0, Registry.labels.size());
		event(1, 2, 2, 9, 2, 0, 4, 60, 2, 1, 1, 0);
		event(1, 2, 2, 9, 2, 0, 4, 60, 2, 3, 1, -2);
		assertEquals(1, Registry.labels.size());
		ServerSession label = (ServerSession) Registry.labels.elementAt(0);
		assertEquals(3, label.index);
		assertTrue(label.expired);
		Registry.labels.removeAllElements();
	}

	@Test
	public void autoTaThuWaitsForItsTaskOnTheVillageMap() {
		// With no task 1 handed out in time, the step ends and the next one asks person 25 again.
		MapState.map = 1;
		// Nothing is asserted, so the test passes as long as one update on map 1 returns without
		// throwing. The map is reset to -1 afterwards.
		new AutoBot().update();
		MapState.map = -1;
	}
}
