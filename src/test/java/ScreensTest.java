/*
 * Starts GameMidlet once, then each test triggers a piece of screen state and waits with
 * Emulator.tick so the game's own timer moves it on. It reads the results from statics, with
 * NoticeBar's private fields read by reflection. The skill test builds a SKILL message by hand and
 * passes it straight to ConnectionManager.handle, with no server involved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Dialogs, the notice bar and chat bubbles, run by the program's own tick. */
public class ScreensTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@Test
	public void fireKeyClosesTheMessageDialog() throws Exception {
		// The error replaces the pending dialog. Key code -5 is sent as the fire key to close it.
		GameScreen.showError("Hello");
		assertEquals("Hello", Emulator.dialogText());
		ServerListScreen.instance.keyPressed(-5);
		Emulator.tick(2);
		// Closed, it gives way to the first screen's server choice.
		assertEquals(ButtonLabels.server + ": Alpha", Emulator.dialogText());
	}

	@Test
	public void noticeScrollsInHoldsAndScrollsOut() throws Exception {
		NoticeBar.enqueueMessage("Server news", 0, TextRenderer.normal);
		Emulator.tick(3);
		ServerListLoader5 shown = (ServerListLoader5) Emulator.field(NoticeBar.class, "current").get(null);
		assertEquals("Server news", shown.label);
		// An offset below the screen width shows the notice has started to enter from the right.
		int offset = Emulator.field(NoticeBar.class, "offset").getInt(null);
		assertTrue(offset < GameScreen.screenWidth);
		// Polls for up to 200 ticks until the bar has no current notice left.
		for (int i = 0; i < 200 && Emulator.field(NoticeBar.class, "current").get(null) != null; i++)
			Emulator.tick(1);
		assertNull(Emulator.field(NoticeBar.class, "current").get(null));
	}

	@Test
	public void chatBubblePagesByItsNextCommand() throws Exception {
		Unit speaker = new Unit();
		// The newline splits the text into two pages. Each page's nextPage command moves on, and
		// the speaker's bubble follows the current page.
		TextPage.appendText("first\nsecond", 0, speaker);
		TextPage first = TextPage.current;
		assertNotNull(first.nextPage);
		first.nextPage.dispatch();
		assertTrue(TextPage.current != first && speaker.bubble == TextPage.current);
		Emulator.tick(2);
		// One tick after paging, the old page is no longer among the map effects.
		assertTrue(!ConnectionLoader.mapEffects.contains(first));
		TextPage.current.nextPage.dispatch();
		assertNull(TextPage.current);
		Emulator.tick(2);
		assertEquals(0, ConnectionLoader.mapEffects.size());
	}

	@Test
	public void usedSkillCoolsDown() throws Exception {
		// Body fields: skill id 2, icon 12, a cooldown of 300 ms and true for "just used". After
		// 400 ms the cooldown has run out.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(2);
		data.writeShort(12);
		data.writeInt(300);
		data.writeBoolean(true);
		ConnectionManager.handle(new ServerListLoader31(ConnectionManager.SKILL, bytes.toByteArray()));
		ServerLoader3 skill = ServerListLoader35.getSkill((short) 2);
		assertEquals(12, skill.image.icon);
		assertTrue(skill.isCoolingDown());
		Thread.sleep(400);
		assertTrue(!skill.isCoolingDown());
	}
}
