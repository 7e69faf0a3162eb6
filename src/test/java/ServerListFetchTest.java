import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts GameMidlet against a loopback list server that refuses once, then sends a table it cannot
 * load, then a table of two servers.
 */
public class ServerListFetchTest {

	@Test
	public void fetchShowsTheErrorThenLoadsTheTable() throws Exception {
		Emulator.start(new String[] { "0\nServer closed\n", "1\nWelcome\n2\nn1\nn2\nBye\nAlpha:10.0.0.1\n127.0.0.1\n",
				"1\nWelcome\n2\nn1\nn2\nBye\nAlpha:10.0.0.1:7000:0,Beta:10.0.0.2:7001:1\n127.0.0.1\n" });
		// Each connection starts with the handshake, also after an accepted reply whose table failed.
		assertArrayEquals(new String[] { "client", "client", "client" }, Emulator.handshakes);
		// The server's error line is shown until the next try.
		assertEquals("Server closed", Emulator.dialogs[1]);
		// The load error from the second reply, shown when the third connection came in.
		assertEquals("L\u1ed7i load danh s\u00e1ch server", Emulator.dialogs[2]);
		assertArrayEquals(new String[] { "Alpha", "Beta" }, GameMidlet.serverNames);
		assertArrayEquals(new String[] { "10.0.0.1", "10.0.0.2" }, GameMidlet.serverHosts);
		assertArrayEquals(new short[] { 7000, 7001 }, GameMidlet.serverPorts);
		assertArrayEquals(new byte[] { 0, 1 }, GameMidlet.serverFlags);
		assertArrayEquals(new int[] { 0, 1 }, GameMidlet.serverIds);
		// The accepted pass that failed left nothing behind: one set of notices and addresses.
		assertEquals(3, ListStore.entries.size());
		assertEquals("n1\nn2\n", ListStore.entries.elementAt(1));
		assertEquals("[127.0.0.1]", NetHelper.addresses.toString());
		assertTrue(!NetHelper.running);
		// The first screen starts with the choice of a server from the table.
		assertSame(GameScreen.loginScreen, GameScreen.current);
		Emulator.tick(2);
		assertEquals(ButtonLabels.server + ": Alpha", Emulator.dialogText());
	}
}
