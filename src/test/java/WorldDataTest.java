import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the game server sends of the world for a character of level 90: effects, other characters, the boss maps. */
public class WorldDataTest {

	@BeforeClass
	public static void enterGame() throws Exception {
		// A character of level 90.
		Emulator.enterGame("user secret Hero:90\n");
	}

	/** True once the world screen shows the servers' black placeholder image at that map point. */
	static boolean drawnAt(int x, int y) throws Exception {
		Method paint = ServerListScreen.class.getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		// Starts at -1 so the loop runs. Polls up to 3 s until the pixel turns black.
		int[] rgb = { -1 };
		for (int i = 0; i < 30 && (rgb[0] & 0xFFFFFF) != 0; i++) {
			Thread.sleep(100);
			Image shot = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
			paint.invoke(ServerListScreen.instance, shot.getGraphics());
			// A map point becomes a screen point by subtracting the camera.
			shot.getRGB(rgb, 0, 1, x - GameScreen.cameraX, y - GameScreen.cameraY, 1, 1);
		}
		return (rgb[0] & 0xFFFFFF) == 0;
	}

	/** True once the effect has ended, within that many ms. */
	static boolean endsWithin(Object effect, int ms) throws Exception {
		// ms / 50 polls of 50 ms each.
		for (int i = 0; i < ms / 50 && ConnectionLoader.mapEffects.contains(effect); i++)
			Thread.sleep(50);
		return !ConnectionLoader.mapEffects.contains(effect);
	}

	@Test
	public void effectsFromTheGameServerDrawAndEnd() throws Exception {
		Dispatcher.send(Dispatcher.CHANGE_MAP, new int[] { 1 });
		// Waits up to 5 s for unit 2 to arrive on the new map.
		for (int i = 0; i < 50 && Registry.findUnit(2) == null; i++)
			Thread.sleep(100);
		Unit player = Unit.getCurrent(), other = Registry.findUnit(2);
		ServerSyncQueue.enqueueTargeted(0, other, 1000);
		// Read right after each call: the effect that call added.
		Object targeted = ConnectionLoader.mapEffects.lastElement();
		EffectManager.spawn((short) 3, player.x - 40, player.y, (byte) 2, (short) 0, 1);
		Object spawned = ConnectionLoader.mapEffects.lastElement();
		// The pool's frames draw icon 900 above the unit; the effect asks for its frames and image.
		assertTrue(drawnAt(other.x, other.y - 24));
		assertTrue(drawnAt(player.x - 40, player.y));
		assertTrue(GameServer.log.contains(Dispatcher.ICON + " 900"));
		assertTrue(GameServer.log.contains(Dispatcher.EFFECT + " 1 3"));
		assertTrue(GameServer.log.contains(Dispatcher.EFFECT + " 0 3"));
		assertTrue(endsWithin(spawned, 2000));

		// By count: two passes of three frames; by time: one second; the effect on the player stays.
		ServerSyncQueue.enqueue(0, player.x + 40, player.y, 2);
		Object byCount = ConnectionLoader.mapEffects.lastElement();
		ServerSyncQueue.enqueueTimed(0, player, 1);
		Object byTime = ConnectionLoader.mapEffects.lastElement();
		// Two passes of three frames end within 800 ms. The one-second effect is still there then,
		// and gone within 1.5 s.
		assertTrue(endsWithin(byCount, 800));
		assertTrue(ConnectionLoader.mapEffects.contains(byTime));
		assertTrue(endsWithin(byTime, 1500));

		// The other character is gone once the player has left its map.
		assertTrue(ConnectionLoader.mapEffects.contains(targeted));
		Dispatcher.send(Dispatcher.CHANGE_MAP, new int[] { 5 });
		assertTrue(endsWithin(targeted, 2000));
	}

	@Test
	public void autoHangDongAtLevel90FightsTheThreeBossesInTurn() throws Exception {
		GameServer.log.clear();
		AutoTest.menu("Auto hang \u0111\u1ed9ng 95");
		// Up to 30 s for the last boss map.
		for (int i = 0; i < 300 && !AutoHunt.done159; i++)
			Thread.sleep(100);
		AutoTest.menu("Auto hang \u0111\u1ed9ng 95");
		assertTrue(AutoHunt.done159);
		// Each boss map: fight its kind until the boss drops money, pick the money up, go on.
		int at = 0;
		// Each line is searched from where the last one was found, so all must appear in this
		// order. "8 " ends with a space to match only code 8.
		for (String line : new String[] { "6 157", "13 7 -1", "8 ", "6 158", "13 8 -1", "8 ", "6 159", "13 9 -1", "8 " }) {
			while (at < GameServer.log.size() && !GameServer.log.get(at).startsWith(line))
				at++;
			assertTrue(line, at < GameServer.log.size());
		}
	}
}
