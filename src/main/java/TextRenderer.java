/*
 * Measures and draws text in logical units: font widths and heights are divided by
 * ScaledGraphics.scale, and drawString multiplies its coordinates back up before it draws on the
 * underlying Graphics. The three shared renderers differ only in font size, and wrapText builds on
 * stringWidth.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Draws text with a MIDP font; align 0 is left, 1 right and 2 centred on x.
 */
public final class TextRenderer {

	public static TextRenderer small = new TextRenderer(Font.SIZE_SMALL);

	public static TextRenderer normal = new TextRenderer(Font.SIZE_MEDIUM);

	public static TextRenderer large = new TextRenderer(Font.SIZE_LARGE);

	private final Font font;

	private TextRenderer(int size) {
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
	}

	public final int stringWidth(String text) {
		// Integer division rounds down, so at scale 2 a 45-pixel string measures 22.
		return this.font.stringWidth(text) / ScaledGraphics.scale;
	}

	public final int getLineHeight() {
		return this.font.getHeight() / ScaledGraphics.scale;
	}

	public final void drawString(ScaledGraphics g, String text, int x, int y, int align) {
		// Alignment moves x left by the whole or half width in logical units before scaling.
		if (align == 1)
			x -= stringWidth(text);
		else if (align == 2)
			x -= stringWidth(text) / 2;
		g.graphics.setFont(this.font);
		g.graphics.setColor(0xFFFFFF);
		// Anchor 20 is Graphics.TOP | LEFT, so the alignment above is the only alignment applied.
		g.graphics.drawString(text, x * ScaledGraphics.scale, y * ScaledGraphics.scale, 20);
	}

	/**
	 * Breaks the text into lines no wider than width, at spaces and at "\n".
	 */
	public final String[] wrapText(String text, int width) {
		Vector lines = new Vector();
		String[] paragraphs = NetHelper.split(text, "\n");
		for (int i = 0; i < paragraphs.length; i++) {
			String line = "";
			String[] words = NetHelper.split(paragraphs[i], " ");
			for (int j = 0; j < words.length; j++) {
				String next = line.length() == 0 ? words[j] : line + " " + words[j];
				// A word moves to a new line only when the current line already has text, so a
				// single word wider than width still gets a line of its own.
				if (line.length() > 0 && stringWidth(next) > width) {
					lines.addElement(line);
					next = words[j];
				}
				line = next;
			}
			// The last line of each paragraph is added even when it is empty.
			lines.addElement(line);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
