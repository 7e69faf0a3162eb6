import javax.microedition.lcdui.Graphics;

/**
 * The canvas content: runs the current screen and the dialog over it, turns keys and taps into the
 * flags that dialogs and buttons read, and answers the buttons' commands.
 */
public final class GameScreen extends Screen implements ResponseCallback {

	/** Command of a dialog's button that closes the dialog. */
	public static final int CLOSE_DIALOG = 8882;

	/** Command of a language button; its data is the language index. */
	public static final int CHOOSE_LANGUAGE = 8883;

	/** Commands the SMS sender runs when its message was sent, or failed. */
	public static final int SMS_SENT = 88827;

	public static final int SMS_FAILED = 88828;

	/** Milliseconds between two ticks. */
	public static final int TICK_MS = 50;

	private static GameScreen instance;

	/** The first screen, started once the server list is loaded. */
	public static GameScreen2 loginScreen;

	/** The map the player's character walks on, started once the game server lets it in. */
	public static GameScreen2 worldScreen;

	/** Seconds the game server makes the account wait before the next login; 0 once accepted. */
	public static int loginCooldown;

	/** The language choice, started when no language is chosen yet. */
	public static GameScreen2 languageScreen;

	/** The running screen. */
	public static GameScreen2 current;

	/** The dialog shown over the running screen, or null. */
	public static ServerConnectionManager pendingScreen;

	public static int screenWidth;

	public static int screenHeight;

	public static int centerX;

	public static int frameCounter;

	/** Key slots pressed since the last tick, and the ones still to be handled. */
	public static boolean[] keysPressed = new boolean[16];

	public static boolean[] keysToHandle = new boolean[16];

	/** pointerTracking: the pointer is down; clickPending: it was released; pressed: a press began it. */
	public static boolean pointerTracking;

	public static boolean clickPending;

	public static boolean pressed;

	public static boolean disabled;

	/** Set while an effect that keeps the player waiting plays. */
	public static boolean busy;

	/** Set while the session with the game server is being opened. */
	public static boolean connecting;

	/** The map point shown at the top left of the screen. */
	public static int cameraX;

	public static int cameraY;

	/** Set by screens with a bar at the top, and by ones that hide the notice frame. */
	public static boolean hasTopBar;

	public static boolean levelComplete;

	private static int pointerX;

	private static int pointerY;

	private final ScaledGraphics graphics = new ScaledGraphics();

	public GameScreen(ServerListScreen canvas) {
		instance = this;
		screenWidth = canvas.getScreenWidth();
		screenHeight = canvas.getScreenHeight();
		centerX = screenWidth / 2;
	}

	public static GameScreen getInstance() {
		return instance;
	}

	/** Shows the wait text until the server list is loaded. */
	public static void showTimedLogo() {
		new ServerListScreen2().showTitle();
	}

	/** Shows the message in a dialog that its OK button closes. */
	public static void showError(String message) {
		ServerListScreen2 dialog = new ServerListScreen2();
		// The OK button sends CLOSE_DIALOG to this screen's handle().
		dialog.show(message, null, new ServerConnector3(ButtonLabels.OK, instance, CLOSE_DIALOG, null), null);
		pendingScreen = dialog;
	}

	/** Makes the screens the game starts with. */
	public static void initialize() {
		loginScreen = new LoginScreen();
		worldScreen = new WorldScreen();
		languageScreen = new GameScreen2() {
			public void start() {
				super.start();
				ServerListScreen2 dialog = new ServerListScreen2();
				// Each language button carries its language index, 0 or 1, as its data.
				dialog.show(ButtonLabels.chooseLanguage, new ServerConnector3(ButtonLabels.languages[0], instance, CHOOSE_LANGUAGE, new Integer(0)), null,
						new ServerConnector3(ButtonLabels.languages[1], instance, CHOOSE_LANGUAGE, new Integer(1)));
				pendingScreen = dialog;
			}
		};
	}

	/** Opens the session with the chosen server, trying up to tries times a second apart. */
	public static boolean openSocket(int tries) {
		connecting = true;
		try {
			for (int i = 0; i < tries; i++) {
				try {
					// Each try replaces any earlier session.
					ConnectionManager.getInstance().connect(GameMidlet.serverHosts[GameMidlet.selectedServer], GameMidlet.serverPorts[GameMidlet.selectedServer]);
					return true;
				} catch (Exception ex) {
					NetHelper.sleepQuietly(1000L);
				}
			}
			return false;
		} finally {
			connecting = false;
		}
	}

	public final void handle(int status, Object data) {
		if (status == CLOSE_DIALOG) {
			pendingScreen = null;
		} else if (status == CHOOSE_LANGUAGE) {
			GameSettings.setLanguageIndex(((Integer) data).intValue());
			// The language dialog is closed before the next screen starts.
			pendingScreen = null;
			new ServerListLoader34().start();
		} else if (status == SMS_SENT) {
			showError(ButtonLabels.smsSent);
		} else if (status == SMS_FAILED) {
			showError(ButtonLabels.smsFailed);
		}
	}

	/** One tick: the running screen, then the dialog over it. */
	public final void update() {
		frameCounter++;
		if (current != null)
			current.onResume();
		// pendingScreen is read once into a local, because the connection thread may set or clear
		// it during the tick.
		ServerConnectionManager dialog = pendingScreen;
		if (dialog != null) {
			dialog.update();
		} else {
			clearKeyStates();
			resetFlags();
		}
		ConnectionLoader.runAll(ConnectionLoader.mapEffects, null);
		ConnectionLoader.runAll(ConnectionLoader.topEffects, null);
		// Every 1200 ticks × 50 ms = 60 s, the cached effects are purged.
		if (frameCounter % 1200 == 0) {
			EffectManager.purgeScripts();
			EffectManager.purgeSprites();
		}
		NoticeBar.advanceState();
		// The message's remaining time drops by TICK_MS each tick, and the message is reset once
		// it reaches 0 or below.
		if (ServerListLoader4.messagePending && (ServerListLoader4.pendingTimeout -= TICK_MS) <= 0)
			ServerListLoader4.resetState();
	}

	protected final void paint(Graphics g) {
		this.graphics.graphics = g;
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		if (current != null)
			current.paint(this.graphics);
		// Effects are drawn in map coordinates. The camera offset is applied and then undone
		// before the notice bar and the dialog are drawn.
		this.graphics.translate(-cameraX, -cameraY);
		ConnectionLoader.runAll(ConnectionLoader.mapEffects, this.graphics);
		ConnectionLoader.runAll(ConnectionLoader.topEffects, this.graphics);
		this.graphics.translate(cameraX, cameraY);
		NoticeBar.render(this.graphics);
		ServerListLoader4.paintMessage(this.graphics);
		ServerConnectionManager dialog = pendingScreen;
		if (dialog != null)
			dialog.paint(this.graphics);
	}

	protected final void keyPressed(int keyCode) {
		ServerConnectionManager dialog = pendingScreen;
		if (dialog != null)
			dialog.keyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) {
	}

	protected final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerTracking = true;
		pressed = true;
	}

	protected final void pointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
	}

	protected final void pointerReleased(int x, int y) {
		pointerX = x;
		pointerY = y;
		// A release completes a tap. resetFlags clears it after the tick that saw it.
		clickPending = true;
	}

	/** True when the map point is on the screen. */
	public static boolean isInBounds(int x, int y) {
		// The ranges are half-open: x = cameraX + screenWidth is off the screen.
		return x >= cameraX && x < cameraX + screenWidth && y >= cameraY && y < cameraY + screenHeight;
	}

	/**
	 * Uses the last point pressed, dragged or released.
	 */
	public static boolean isLastPointerInside(int x, int y, int width, int height) {
		return pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height;
	}

	public static void clearKeyStates() {
		for (int i = 0; i < keysToHandle.length; i++)
			keysToHandle[i] = false;
	}

	/** Ends a tap and the key presses of this tick. */
	public static void resetFlags() {
		for (int i = 0; i < keysPressed.length; i++)
			keysPressed[i] = false;
		// Pointer flags are cleared only after a release, so a held pointer stays tracked across
		// ticks.
		if (clickPending) {
			clickPending = false;
			pressed = false;
			pointerTracking = false;
		}
	}

	/** The header mark above a dialog's text. */
	public static void drawButton(int x, int y, ScaledGraphics g, boolean pressed) {
		g.drawImage(pressed ? Registry.buttonPressedImage : Registry.buttonImage, x, y, 0);
	}
}
