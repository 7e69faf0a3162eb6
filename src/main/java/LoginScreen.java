import javax.microedition.lcdui.TextField;

/**
 * The first screen: choose a server from the fetched table, enter the account and its password,
 * log in, then choose the character to play.
 */
public final class LoginScreen extends GameScreen2 implements ResponseCallback {

	private static final int PREVIOUS = 1;

	private static final int NEXT = 2;

	private static final int CHOOSE = 3;

	private static final int ACCOUNT_ENTERED = 4;

	private static final int PASSWORD_ENTERED = 5;

	/** Set while a login waits for the game server's answer. */
	private boolean waiting;

	/** The characters to choose from, or null while the server is being chosen. */
	private String[] characters;

	private int character;

	private MainCanvas input;

	/** Once a tick: with no dialog left, the server choice comes back. */
	public final void onResume() {
		// Runs only when no dialog is pending and no login waits; clearing characters sends the
		// player back to the server choice.
		if (GameScreen.pendingScreen == null && !this.waiting && GameMidlet.serverNames != null) {
			this.characters = null;
			showChoice();
		}
	}

	/** The server choice, or the character choice once the server has sent the characters. */
	private void showChoice() {
		String text = this.characters == null ? ButtonLabels.server + ": " + GameMidlet.serverNames[GameMidlet.selectedServer]
				: ButtonLabels.character + ": " + this.characters[this.character];
		ServerListScreen2 dialog = new ServerListScreen2();
		dialog.show(text, new ServerConnector3("<", this, PREVIOUS, null), new ServerConnector3(ButtonLabels.OK, this, CHOOSE, null),
				new ServerConnector3(">", this, NEXT, null));
		// While a dialog is pending, onResume leaves the choice alone.
		GameScreen.pendingScreen = dialog;
	}

	public final void chooseCharacter(String[] names) {
		this.waiting = false;
		this.characters = names;
		this.character = 0;
		showChoice();
	}

	public final void handle(int command, Object data) {
		int count = this.characters == null ? GameMidlet.serverNames.length : this.characters.length;
		if (command == PREVIOUS || command == NEXT) {
			// Adding count - 1 instead of subtracting 1 keeps the index non-negative under %, so
			// PREVIOUS from 0 with 4 entries gives 3.
			int index = ((this.characters == null ? GameMidlet.selectedServer : this.character) + (command == NEXT ? 1 : count - 1)) % count;
			if (this.characters == null)
				GameMidlet.selectedServer = index;
			else
				this.character = index;
			showChoice();
		} else if (command == CHOOSE && this.characters != null) {
			Account.character = this.character;
			// Set before the request so onResume does not bring back the server choice while the
			// answer is awaited.
			this.waiting = true;
			showWait(ButtonLabels.loggingIn);
			Dispatcher.getInstance().selectCharacter(this.character);
		} else if (command == CHOOSE) {
			ask(ButtonLabels.account, Account.username, TextField.ANY, ACCOUNT_ENTERED);
		} else if (command == ACCOUNT_ENTERED) {
			// Reads the input screen that the last ask stored; each ask replaces it.
			Account.username = this.input.field.value;
			ask(ButtonLabels.password, "", TextField.PASSWORD, PASSWORD_ENTERED);
		} else if (command == PASSWORD_ENTERED) {
			Account.password = this.input.field.value;
			this.waiting = true;
			showWait(ButtonLabels.loggingIn);
			// The connection and login run on their own thread so the screen keeps ticking while
			// the socket opens.
			new Thread() {
				public void run() {
					if (GameScreen.openSocket(1))
						Dispatcher.getInstance().sendLogin(Account.username, Account.password, Protocol.version);
					else
						GameScreen.showError(ButtonLabels.cannotConnect);
					// Cleared on both paths, so the server choice can come back once the dialog is
					// gone.
					LoginScreen.this.waiting = false;
				}
			}.start();
		}
	}

	/**
	 * Each question gets a new input screen whose OK button reports the given command back to
	 * handle.
	 */
	private void ask(String label, String value, int constraints, int command) {
		this.input = new MainCanvas();
		this.input.show(label, new ServerConnector3(ButtonLabels.OK, this, command, null), constraints);
		this.input.field.text(value);
	}

	private static void showWait(String text) {
		ServerListScreen2 dialog = new ServerListScreen2();
		dialog.show(text, null, null, null);
		GameScreen.pendingScreen = dialog;
	}
}
