/*
 * Drives the client through Emulator: a test taps the Auto button, steps the menu to an auto by
 * name, starts it, then polls StringUtil.activeTask and checks the messages in GameServer.log and
 * the bag counts. The game is entered once for the class, so map, bag and quest state carry from
 * one test to the next. Most tests clear the log first so that only the auto's own messages are
 * counted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The autos run against the game server stand-in, chosen from the world screen's menu. */
public class AutoTest {

	@BeforeClass
	public static void enterGame() throws Exception {
		// Runs once before all tests; every test reuses this session.
		Emulator.enterGame("user secret Hero\n");
	}

	/** Taps the Auto button, then the centre button of the menu once it shows that name. */
	static void menu(String name) throws Exception {
		ServerListScreen.instance.pointerPressed(10, 10);
		ServerListScreen.instance.pointerReleased(10, 10);
		// Two ticks let the screen react to the tap and put the menu dialog in
		// GameScreen.pendingScreen.
		Emulator.tick(2);
		// The right button steps to the next auto; ten tries cover the nine autos. While an auto
		// runs, the dialog already shows its name, so no step is taken and the centre press stops
		// it.
		for (int i = 0; i < 10 && !name.equals(Emulator.dialogText()); i++)
			GameScreen.pendingScreen.rightButton.dispatch();
		Emulator.enter(null);
	}

	/** Runs the auto of the menu that has that name until it ends by itself. */
	static void run(String name) throws Exception {
		menu(name);
		assertEquals(name, StringUtil.activeTask.toString());
		// Waits up to about 30 seconds (300 polls of 100 ms).
		for (int i = 0; i < 300 && StringUtil.activeTask != null; i++)
			Thread.sleep(100);
		// The task is cleared before the assert, so an auto that times out is stopped and does not
		// run on into later tests.
		BlockPacker left = StringUtil.activeTask;
		StringUtil.activeTask = null;
		assertNull(left);
	}

	@Test
	public void autoNv53PicksItem347AtBothWaypointsUntil99() throws Exception {
		GameServer.log.clear();
		run("Auto NV 53");
		assertEquals(99, Unit.countInBag(347));
		assertTrue(GameServer.log.contains("6 42"));
		assertTrue(GameServer.log.contains("5 535 528"));
		assertTrue(GameServer.log.contains("5 760 504"));
		// Exactly two pick-ups: one at each waypoint.
		assertEquals(2, count(Dispatcher.PICK_UP + " "));
	}

	static int count(String prefix) {
		int n = 0;
		for (int i = 0; i < GameServer.log.size(); i++)
			if (GameServer.log.get(i).startsWith(prefix))
				n++;
		return n;
	}

	@Test
	public void autoNv55UsesItem219AtItsSpotUntil150Of220() throws Exception {
		GameServer.log.clear();
		run("Auto NV 55");
		assertEquals(150, Unit.countInBag(220));
		assertTrue(GameServer.log.contains("6 24"));
		assertTrue(GameServer.log.contains("5 365 335"));
		assertEquals(2, count(Dispatcher.USE_ITEM + " 1"));
	}

	@Test
	public void autoNhiemVu49TalksToPerson20AndUsesItem266() throws Exception {
		// Person 20 stands on map 1, where the auto expects the player to be.
		Dispatcher.send(Dispatcher.CHANGE_MAP, new int[] { 1 });
		// The pause lets the map change finish before the log is cleared, so its messages are not
		// counted.
		Thread.sleep(500);
		GameServer.log.clear();
		run("Auto Nhi\u1ec7m v\u1ee5 49");
		assertEquals(1, Unit.countInBag(267));
		assertTrue(GameServer.log.contains("11 20 0 0"));
		assertTrue(GameServer.log.contains("12 20 0 0"));
		assertTrue(GameServer.log.contains("5 300 268"));
	}

	@Test
	public void autoTaThuTakesItsTaskFromPerson25AndKillsTwoOfKind60() throws Exception {
		Dispatcher.send(Dispatcher.CHANGE_MAP, new int[] { 1 });
		Thread.sleep(500);
		GameServer.log.clear();
		run("Auto T\u00e0 Th\u00fa");
		assertTrue(GameServer.log.contains("11 25 2 0"));
		assertTrue(GameServer.log.contains("6 5"));
		assertTrue(GameServer.log.contains("7 5"));
		assertEquals(4, count(Dispatcher.ATTACK + " 3 8"));
		assertEquals(2, Registry.task(1).done);
	}

	@Test
	public void autoNhanDoAcceptsATradeWhenTheOtherSideHasLocked() throws Exception {
		menu("Auto nh\u1eadn \u0111\u1ed3");
		GameServer.log.clear();
		GameServer.openTrade();
		for (int i = 0; i < 100 && Unit.countInBag(300) == 0; i++)
			Thread.sleep(100);
		assertEquals(1, Unit.countInBag(300));
		// The log must hold exactly these two messages, in this order.
		assertEquals("[14 0, 15]", GameServer.log.toString());
		// A second menu call with the same name stops the running auto.
		menu("Auto nh\u1eadn \u0111\u1ed3");
		assertNull(StringUtil.activeTask);
	}

	@Test
	public void autoVpskUsesUpTheItemItIsGiven() throws Exception {
		GameServer.log.clear();
		menu("Auto vpsk");
		// With no ":kind" part, the text becomes an item id, and the auto uses that item up rather
		// than fighting.
		Emulator.enter("400");
		for (int i = 0; i < 100 && StringUtil.activeTask != null; i++)
			Thread.sleep(100);
		assertNull(StringUtil.activeTask);
		assertEquals(0, Unit.countInBag(400));
		assertEquals(3, count(Dispatcher.USE_ITEM + " 3"));
	}

	@Test
	public void autoNv10DoesMainQuests7And8() throws Exception {
		GameServer.log.clear();
		run("Auto NV 10");
		assertEquals(9, Unit.getCurrent().questNumber);
		assertTrue(GameServer.log.contains("6 71"));
		assertTrue(GameServer.log.contains("6 26"));
		assertEquals(4, count(Dispatcher.MENU + " 5 0 -1"));
		assertEquals(4, count(Dispatcher.ATTACK + " "));
	}

	@Test
	public void autoHangDongFightsInTheCaveOfTheCharactersLevel() throws Exception {
		GameServer.log.clear();
		menu("Auto hang \u0111\u1ed9ng 35");
		// Polls until at least two attacks have been sent, or about 10 seconds pass.
		for (int i = 0; i < 100 && count(Dispatcher.ATTACK + " 6 ") < 2; i++)
			Thread.sleep(100);
		menu("Auto hang \u0111\u1ed9ng 35");
		assertNull(StringUtil.activeTask);
		assertTrue(GameServer.log.contains("6 91"));
		assertTrue(count(Dispatcher.ATTACK + " 6 ") >= 2);
		// In a party: it asks where the party is, and Lan stands in the cave with the character.
		assertTrue(GameServer.log.contains(String.valueOf(Dispatcher.PARTY)));
		assertEquals("[Lan]", Registry.partyNames.toString());
		assertSame(Registry.findUnit(3), ((Entry) Registry.party.elementAt(1)).unit);
		assertNotNull(Registry.findUnit(3));
	}

	@Test
	public void autoPkKeepsToItsStartPointUntilStopped() throws Exception {
		Dispatcher.send(Dispatcher.CHANGE_MAP, new int[] { 1 });
		Thread.sleep(500);
		menu("Auto Pk ");
		Unit.walkTo(150, 150);
		Thread.sleep(1500);
		// The character was sent to 150,150, but the auto walks it back to its start point.
		assertEquals(100, Unit.getCurrent().x);
		assertEquals("5 100 100", GameServer.log.get(GameServer.log.size() - 1));
		// The menu now offers to stop the running auto.
		menu("Auto Pk ");
		assertNull(StringUtil.activeTask);
	}
}
