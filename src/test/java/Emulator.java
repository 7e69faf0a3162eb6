import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet under MicroEmulator in this JVM (each test class runs in a JVM of its own),
 * with every connection pointed at this machine, and waits until its server-list fetch has ended.
 */
public class Emulator {

	/**
	 * Each server entry is name:host:port:flag. Alpha points at port 7000, where enterGame starts
	 * the game server.
	 */
	public static final String TABLE = "1\nWelcome\n2\nn1\nn2\nBye\nAlpha:127.0.0.1:7000:0,Beta:127.0.0.1:7001:1\n127.0.0.1\n";

	/** What the list server got at each connection: the handshake line, and the dialog shown then. */
	public static String[] handshakes;

	public static String[] dialogs;

	public static void start() throws Exception {
		start(new String[] { TABLE });
	}

	/** The loopback list server answers each connection with the next reply. */
	public static void start(final String[] replies) throws Exception {
		handshakes = new String[replies.length];
		dialogs = new String[replies.length];
		// Fixed port: it stays bound until every reply is sent, so start can run only once per
		// JVM.
		final ServerSocket server = new ServerSocket(8080);
		new Thread() {
			public void run() {
				try {
					for (int i = 0; i < replies.length; i++) {
						Socket client = server.accept();
						// Captured on accept, before the handshake is read: what the program
						// showed when it connected.
						dialogs[i] = dialogText();
						// Only the first line is read before the reply is written and the socket
						// closed.
						handshakes[i] = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8")).readLine();
						client.getOutputStream().write(replies[i].getBytes("UTF-8"));
						client.close();
					}
					server.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		// Must be set before the MIDlet starts, so Config.apply sees it on the first connection.
		System.setProperty("server.host", "127.0.0.1");
		Headless.main(new String[] { "--usesystemclassloader", "--quiet", "--rms", "memory", "GameMidlet" });
		Thread.sleep(500);
		// Waits up to 0.5 + 10 s for the fetch to end.
		for (int i = 0; i < 200 && NetHelper.running; i++)
			Thread.sleep(50);
	}

	/** Starts the game server stand-in with the accounts, and logs in to the world as the first one. */
	public static void enterGame(String accounts) throws Exception {
		GameServer.start(7000, accounts);
		start();
		tick(2);
		login("user", "secret");
		enter(null);
		Thread.sleep(500);
	}

	/** Presses the centre button of the dialog shown, after typing the text into its field. */
	public static void enter(String text) throws Exception {
		if (text != null)
			((MainCanvas) GameScreen.pendingScreen).field.text(text);
		GameScreen.pendingScreen.centreButton.dispatch();
		tick(2);
	}

	/** From the server choice: the first server, the account, its password. */
	public static void login(String user, String password) throws Exception {
		enter(null);
		enter(user);
		enter(password);
		Thread.sleep(1000);
	}

	public static void tick(int count) throws Exception {
		// One tick of margin: tick(2) sleeps 3 × TICK_MS.
		Thread.sleep((count + 1) * GameScreen.TICK_MS);
	}

	/** The text of the message dialog shown now, its lines joined by spaces, or null. */
	public static String dialogText() throws Exception {
		if (!(GameScreen.pendingScreen instanceof ServerListScreen2))
			return null;
		String[] lines = (String[]) field(ServerListScreen2.class, "lines").get(GameScreen.pendingScreen);
		// The dialog is taken to hold at least one line.
		String text = lines[0];
		for (int i = 1; i < lines.length; i++)
			text += " " + lines[i];
		return text;
	}

	public static Field field(Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	public static Object call(Object target, Class type, String name) throws Exception {
		Method method = type.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(target);
	}
}
