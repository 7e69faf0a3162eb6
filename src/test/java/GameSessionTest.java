import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Logs in to the game server stand-in through the first screen, and again after a drop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameSessionTest {

	@BeforeClass
	public static void start() throws Exception {
		// Two accounts; user has two characters, Hero and Mage.
		GameServer.start(7000, "user secret Hero,Mage\nbob pw Bob\n");
		Emulator.start();
		Emulator.tick(2);
	}

	@Test
	public void refusedLoginWaitsForTheCooldown() throws Exception {
		// The methods run by name, so this one comes first. It ends on the server choice, where
		// the next login starts.
		Emulator.login("user", "wrong");
		// The cooldown the server sent, in seconds.
		assertEquals(5, GameScreen.loginCooldown);
		assertTrue(Emulator.dialogText().indexOf("5") >= 0);
		assertTrue(GameServer.log.contains("refused user for 5 s"));
		// Its OK button brings the server choice back.
		Emulator.enter(null);
		assertEquals(ButtonLabels.server + ": Alpha", Emulator.dialogText());
	}

	@Test
	public void sessionLogsInAndAgainAfterADrop() throws Exception {
		Emulator.login("bob", "pw");
		assertEquals(ButtonLabels.character + ": Bob", Emulator.dialogText());
		Emulator.enter(null);
		// Gives the character choice time to reach the world screen.
		Thread.sleep(500);
		assertSame(GameScreen.worldScreen, GameScreen.current);
		assertTrue(GameServer.log.contains("login bob 2.1.7"));
		assertTrue(GameServer.log.contains(Dispatcher.SELECT_CHARACTER + " 0"));
		// The world as the server sent it: what the character wears (an event for handlePacket),
		// the monsters and the bounds of the map.
		Route worn = Unit.getCurrent().worn[0];
		assertEquals(5, worn.template.rangeStart);
		assertEquals("HP +100 (91-100)", ((ServerListLoader9) worn.options.elementAt(0)).getDetail());
		assertEquals(null, Unit.getCurrent().worn[1]);
		assertEquals(2, Registry.monsters.size());
		assertEquals(1000, Registry.mapWidth);
		assertEquals(97, Unit.countInBag(347));
		assertEquals(7, Unit.getCurrent().questNumber);
		assertEquals(null, Unit.getCurrent().quest);

		// An icon is asked of the server and its image kept.
		Drawer.icon(941);
		Thread.sleep(500);
		assertTrue(GameServer.log.contains(Dispatcher.ICON + " 941"));
		assertNotNull(Drawer.icon(941));

		// Person 20 hands out item 266 (as to Auto Nhiệm vụ 49 on another map), then the drop.
		Dispatcher.getInstance().chooseMenuEntry(20, 0, 0);
		for (int i = 0; i < 20 && Unit.countInBag(266) == 0; i++)
			Thread.sleep(100);
		GameServer.dropAll();
		// The drop must show the login screen before the relogin.
		Thread.sleep(500);
		assertSame(GameScreen.loginScreen, GameScreen.current);
		// Waits up to 25 s for the client to log in again by itself.
		for (int i = 0; i < 250 && GameScreen.current != GameScreen.worldScreen; i++)
			Thread.sleep(100);
		assertSame(GameScreen.worldScreen, GameScreen.current);
		// Once at the start and once after the drop.
		assertEquals(2, count("login bob 2.1.7"));
		// The server kept the character's bag: Auto Nhiệm vụ 49 uses item 266 and is done.
		AutoTest.run("Auto Nhi\u1ec7m v\u1ee5 49");
		assertEquals(1, Unit.countInBag(267));
	}

	static int count(String line) {
		int n = 0;
		for (int i = 0; i < GameServer.log.size(); i++)
			if (GameServer.log.get(i).equals(line))
				n++;
		return n;
	}
}
