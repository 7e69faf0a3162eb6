/**
 * A screen of the game: the running one gets onResume every tick and paint every frame; start
 * makes it the running one.
 */
public class GameScreen2 {

	/** Height of the soft-key bar. */
	public static int barHeight = 26;

	/** Width of a button. */
	public static int buttonWidth = 72;

	/** Height of a button. */
	public static int buttonHeight = 22;

	/** The list row a dialog key last moved to; -1 after a button is used. */
	public static int focusedRow = -1;

	/** True when the button was tapped. */
	public static boolean wasTapped(ServerConnector3 button) {
		return button.isTapped();
	}

	public void start() {
		// Only one screen runs at a time: starting this one replaces whatever GameScreen.current
		// held.
		GameScreen.current = this;
	}

	public void onResume() {
	}

	public void paint(ScaledGraphics g) {
	}
}
