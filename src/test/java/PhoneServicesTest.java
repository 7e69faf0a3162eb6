/*
 * Starts GameMidlet once for the whole class and drives the phone-facing helpers: NetHelper's SMS
 * and URL calls, and the MainCanvas text field. Results are read from the emulator's SMS
 * connection log, the dialog text, the current Displayable and the MIDlet's private destroyed
 * flag. Connection.acceptSends is a shared switch; the test that turns it on always turns it back
 * off in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.cldc.sms.Connection;

/** SMS through the billing stand-in, the phone's text box, and opening a link. */
public class PhoneServicesTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.start();
	}

	@Test
	public void unpaidSmsIsRecordedAndRunsTheFailedCallback() throws Exception {
		NetHelper.sendSms("NAP 10", (short) 8077);
		Thread.sleep(500);
		assertEquals("sms://8077 NAP 10", Connection.sent.lastElement());
		assertEquals(ButtonLabels.smsFailed, Emulator.dialogText());
	}

	@Test
	public void acceptedSmsRunsTheSentCallback() throws Exception {
		// The finally block switches acceptance off again, so the failed-send case holds for any
		// test that runs later.
		Connection.acceptSends(true);
		try {
			NetHelper.sendSms("NAP 20", (short) 8077);
			Thread.sleep(500);
			assertEquals(ButtonLabels.smsSent, Emulator.dialogText());
		} finally {
			Connection.acceptSends(false);
		}
	}

	@Test
	public void tapOnTheFieldOpensTheTextBoxAndOkFillsIt() throws Exception {
		// The dialog is built on its own and not shown through the game flow. The field is primed
		// with "old" to prove that Cancel leaves it alone.
		MainCanvas dialog = new MainCanvas();
		dialog.show("Account", null, 0);
		dialog.field.text("old");
		assertEquals("old", typeInTextBox(dialog, "Cancel", "ignored"));
		assertEquals("alice", typeInTextBox(dialog, ButtonLabels.OK, "alice"));
	}

	/**
	 * Taps 5 px inside the field's corner with a press and a release, then waits two ticks for the
	 * TextBox to become current. It then types and fires the chosen command through the box's own
	 * listener. Both come from Displayable's private getters via reflection.
	 */
	private static String typeInTextBox(MainCanvas dialog, String label, String typed) throws Exception {
		ServerListScreen canvas = ServerListScreen.instance;
		int x = dialog.field.x + 5, y = dialog.field.y + 5;
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		Emulator.tick(2);
		Display display = Display.getDisplay(GameMidlet.midlet);
		TextBox box = (TextBox) display.getCurrent();
		box.setString(typed);
		Vector commands = (Vector) Emulator.call(box, Displayable.class, "getCommands");
		CommandListener listener = (CommandListener) Emulator.call(box, Displayable.class, "getCommandListener");
		for (int i = 0; i < commands.size(); i++) {
			Command command = (Command) commands.elementAt(i);
			// A command of type CANCEL counts for "Cancel" whatever its label.
			if (command.getLabel().equals(label) || command.getCommandType() == Command.CANCEL && label.equals("Cancel"))
				listener.commandAction(command, box);
		}
		Emulator.tick(2);
		// Either command must hand the display back to the game canvas before the field's value is
		// read.
		assertSame(canvas, display.getCurrent());
		return dialog.field.value;
	}

	@Test
	public void openUrlAndExitAsksThePlatformAndEndsTheMidlet() throws Exception {
		// Collects the title and text of each platform message. The URL showing up in one of them
		// proves the platform was asked to open it.
		final Vector messages = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.addElement(title + text);
			}
		});
		NetHelper.openUrlAndExit("http://localhost/update");
		Thread.sleep(500);
		assertTrue(messages.toString().indexOf("http://localhost/update") >= 0);
		// destroyed is a private field of MIDlet, read by reflection to confirm that the MIDlet
		// ended.
		assertEquals(Boolean.TRUE, Emulator.field(MIDlet.class, "destroyed").get(GameMidlet.midlet));
	}
}
