import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: shows the canvas with a GameScreen, runs the tick thread and fetches
 * the server list in a thread of its own.
 */
public final class GameMidlet extends MIDlet implements Runnable {

	public static GameMidlet midlet;

	/** The server table the list server sent: name, host, port, flags and id of each server. */
	public static String[] serverNames;

	public static String[] serverHosts;

	public static short[] serverPorts;

	public static byte[] serverFlags;

	public static int[] serverIds;

	/** 1 keeps effect images in memory only, without saving them on the phone. */
	public static int mode;

	/** Index of the chosen server in the table. */
	public static int selectedServer;

	private GameScreen screen;

	private ServerListScreen canvas;

	/** Keeps the chosen server within a newly loaded table. */
	public static void applyServerList() {
		// Falls back to the first server when the new table is shorter than the chosen index.
		if (selectedServer >= serverNames.length)
			selectedServer = 0;
	}

	protected final void startApp() {
		// startApp runs again when the app resumes after a pause. The set midlet keeps the setup
		// from running twice.
		if (midlet != null)
			return;
		midlet = this;
		TrigMath.buildTables();
		this.canvas = new ServerListScreen();
		ServerListScreen.instance = this.canvas;
		this.screen = new GameScreen(this.canvas);
		this.canvas.setScreen(this.screen);
		Display.getDisplay(this).setCurrent(this.canvas);
		new ServerListMidlet().start();
		new Thread(this).start();
		// Set before the server list thread starts.
		NetHelper.running = true;
		new Thread(new Runnable() {
			public void run() {
				NetHelper.loadServerList();
			}
		}).start();
	}

	/** The tick thread: updates the screen and repaints it about 20 times a second. */
	public final void run() {
		// Ends once destroyApp clears midlet or another instance replaces this one.
		while (midlet == this) {
			try {
				this.screen.update();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			this.canvas.repaint();
			// Sleeps 50 ms after each tick and repaint, so there are at most about 20 ticks a
			// second.
			NetHelper.sleepQuietly(GameScreen.TICK_MS);
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		midlet = null;
		NetHelper.running = false;
	}
}
