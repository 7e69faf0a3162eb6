/**
 * A screen of the game: the running one gets onResume every tick and paint every frame; start
 * makes it the running one.
 */
public class GameScreen2 {

	/** Height of the soft-key bar. */
	public static int barHeight = 26;

	/** Width of a button. */
	public static int tileHeight = 72;

	/** Height of a button. */
	public static int selectedIndex = 22;

	/** The list row a dialog key last moved to; -1 after a button is used. */
	public static int mapOffsetY = -1;

	/** True when the button was tapped. */
	public static boolean canMoveTo(ServerConnector3 button) {
		return button.canConnect();
	}

	public void start() {
		GameScreen.current = this;
	}

	public void onResume() {
	}

	public void paint(ScaledGraphics g) {
	}
}
