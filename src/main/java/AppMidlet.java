import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A one-line text field: typed keys add characters, its delete button takes the last one off, and
 * a tap on it opens the phone's own text box.
 */
public final class AppMidlet implements ResponseCallback {

	/**
	 * Status the delete button passes to handle(). Any other status is ignored there.
	 */
	private static final int DELETE = 1;

	/** Left edge, top, width and height. */
	public int x;

	public int y;

	public int width;

	public int height;

	public boolean visible;

	/** False while the phone's text box is shown instead of the canvas. */
	public boolean fullScreen = true;

	/**
	 * The button reports back to this field with DELETE, so each press removes one character.
	 */
	public ServerConnector3 deleteButton = new ServerConnector3(ButtonLabels.delete, this, DELETE, null);

	public String value = "";

	/** TextField constraints: ANY, NUMERIC or PASSWORD. */
	private int constraints;

	public final void text(String value) {
		this.value = value;
	}

	public final void setConstraints(int constraints) {
		this.constraints = constraints;
	}

	public final void handle(int status, Object data) {
		// Does nothing when the value is empty.
		if (status == DELETE && this.value.length() > 0)
			this.value = this.value.substring(0, this.value.length() - 1);
	}

	/** A printable key adds its character; the clear key (-8) deletes one. */
	public final void keyPressed(int key) {
		// The clear key removes one character. Keys below 32 are not printable and are dropped. A
		// NUMERIC field takes only the digits 0 to 9.
		if (key == -8)
			handle(DELETE, null);
		else if (key >= 32 && ((this.constraints & TextField.CONSTRAINT_MASK) != TextField.NUMERIC || key >= '0' && key <= '9'))
			this.value += (char) key;
	}

	/** Once a tick: a tap on the field opens the phone's text box. */
	public final void update() {
		if (this.visible && GameScreen.clickPending && GameScreen.isLastPointerInside(this.x, this.y, this.width, this.height)) {
			// The box holds at most 100 characters and keeps this field's constraints, so a
			// password box also hides its text.
			TextBox box = new TextBox("", this.value, 100, this.constraints);
			box.addCommand(new Command(ButtonLabels.OK, Command.OK, 1));
			box.addCommand(new Command(ButtonLabels.cancel, Command.CANCEL, 1));
			box.setCommandListener(new ServerListCommand(this, box));
			// Cleared before the box replaces the canvas on the display.
			this.fullScreen = false;
			Display.getDisplay(GameMidlet.midlet).setCurrent(box);
		}
	}

	public final void paint(ScaledGraphics g) {
		if (!this.visible)
			return;
		g.setColor(0x303030);
		g.fillRect(this.x, this.y, this.width, this.height);
		g.setColor(0xFFFFFF);
		g.drawRect(this.x, this.y, this.width, this.height);
		String shown = this.value;
		// A password field shows one star per character. A 5-character value is shown as *****.
		if ((this.constraints & TextField.PASSWORD) != 0)
			for (shown = ""; shown.length() < this.value.length(); shown += "*")
				;
		// The bar after the text marks the end of the input.
		TextRenderer.normal.drawString(g, shown + "|", this.x + 3, this.y + 3, 0);
	}
}
