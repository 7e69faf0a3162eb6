import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet under MicroEmulator against a loopback list server that refuses once, then
 * sends a table of two servers.
 */
public class ServerListFetchTest {

	static String[] handshakes = new String[2];

	static String[] dialogText;

	@Test
	public void fetchShowsTheErrorThenLoadsTheTable() throws Exception {
		final ServerSocket server = new ServerSocket(8080);
		final String[] replies = { "0\nServer closed\n",
				"1\nWelcome\n2\nn1\nn2\nBye\nAlpha:10.0.0.1:7000:0,Beta:10.0.0.2:7001:1\n127.0.0.1\n" };
		Thread listServer = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < replies.length; i++) {
						Socket client = server.accept();
						if (i == 1)
							dialogText = shownText();
						handshakes[i] = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8")).readLine();
						OutputStream out = client.getOutputStream();
						out.write(replies[i].getBytes("UTF-8"));
						out.flush();
						client.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		listServer.start();
		System.setProperty("server.host", "127.0.0.1");
		Headless.main(new String[] { "--usesystemclassloader", "--quiet", "--rms", "memory", "GameMidlet" });

		listServer.join(15000);
		server.close();
		for (int i = 0; i < 50 && NetHelper.running; i++)
			Thread.sleep(100);
		assertEquals("client", handshakes[0]);
		assertEquals("client", handshakes[1]);
		assertArrayEquals(new String[] { "Server closed" }, dialogText);
		assertArrayEquals(new String[] { "Alpha", "Beta" }, GameMidlet.serverNames);
		assertArrayEquals(new String[] { "10.0.0.1", "10.0.0.2" }, GameMidlet.serverHosts);
		assertArrayEquals(new short[] { 7000, 7001 }, GameMidlet.serverPorts);
		assertArrayEquals(new byte[] { 0, 1 }, GameMidlet.serverFlags);
		assertArrayEquals(new int[] { 0, 1 }, GameMidlet.serverIds);
		assertEquals("n1\nn2\n", ListStore.entries.elementAt(1));
		assertTrue(NetHelper.entries.contains("127.0.0.1"));
		assertSame(GameScreen.gameState, GameScreen.current);
		assertEquals(null, GameScreen.pendingScreen);
		assertTrue(!NetHelper.running);
	}

	static String[] shownText() throws Exception {
		Field lines = ServerListScreen2.class.getDeclaredField("itemLabels");
		lines.setAccessible(true);
		return (String[]) lines.get(GameScreen.pendingScreen);
	}
}
