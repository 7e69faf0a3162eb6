/**
 * Paints the dialog frames and their soft-key bar.
 */
public final class ServerListPainter {

	public static void drawFrame(int x, int y, int width, int height, ScaledGraphics g) {
		g.setColor(0x1E2A44);
		g.fillRoundRect(x, y, width, height, 8, 8);
		g.setColor(0xC8A050);
		g.drawRoundRect(x, y, width, height, 8, 8);
	}

	/** Clears the soft-key bar at the bottom of the screen. */
	public static void drawDefaultFrame(ScaledGraphics g) {
		g.setColor(0x000000);
		g.fillRect(0, GameScreen.screenHeight - 30, GameScreen.screenWidth, 30);
	}

	public static void drawPanelBorders(ScaledGraphics g, ServerConnector3 left, ServerConnector3 centre, ServerConnector3 right) {
		if (left != null)
			left.paint(g);
		if (centre != null)
			centre.paint(g);
		if (right != null)
			right.paint(g);
	}
}
