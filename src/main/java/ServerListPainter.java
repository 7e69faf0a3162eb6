import javax.microedition.lcdui.Image;

/**
 * Paints the dialog frames and their soft-key bar.
 */
public final class ServerListPainter {

	public static void drawFrame(int x, int y, int width, int height, ScaledGraphics g) {
		g.setColor(0x1E2A44);
		// Fill and outline share the 8-unit rounded corners so the border lines up with the fill.
		g.fillRoundRect(x, y, width, height, 8, 8);
		g.setColor(0xC8A050);
		g.drawRoundRect(x, y, width, height, 8, 8);
	}

	/** A frame with an optional image at its left and the lines of text beside it. */
	public static void paint(ScaledGraphics g, int x, int y, int width, int height, String[] lines, Image image) {
		drawFrame(x, y, width, height, g);
		int textX = x + 8;
		if (image != null) {
			g.drawImage(image, textX, y + 8, 0);
			// Text starts 4 units past the image: a 16-wide image puts it at x + 28.
			textX += ScaledGraphics.getImageWidth(image) + 4;
		}
		// A null lines array draws only the frame.
		for (int i = 0; lines != null && i < lines.length; i++)
			TextRenderer.normal.drawString(g, lines[i], textX, y + 6 + i * TextRenderer.normal.getLineHeight(), 0);
	}

	/** Clears the soft-key bar at the bottom of the screen. */
	public static void clearBar(ScaledGraphics g) {
		g.setColor(0x000000);
		g.fillRect(0, GameScreen.screenHeight - 30, GameScreen.screenWidth, 30);
	}

	public static void paintButtons(ScaledGraphics g, ServerConnector3 left, ServerConnector3 centre, ServerConnector3 right) {
		// Any button may be null and is then skipped; they are drawn left, centre, right.
		if (left != null)
			left.paint(g);
		if (centre != null)
			centre.paint(g);
		if (right != null)
			right.paint(g);
	}
}
