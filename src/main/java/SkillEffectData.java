import javax.microedition.lcdui.game.Sprite;

/**
 * The effect of a skill drawn at a character's feet (MidletNetworkLoader): the icon id, shown for
 * ticks more updates; finished is set once it has played out.
 */
public final class SkillEffectData {

	public int id;

	public int ticks;

	public boolean hasExtended;

	public boolean finished;

	public final void update() {
		// Decrements before the check: with ticks 3 it finishes on the third update, with 0 or
		// less on the first.
		if (--this.ticks <= 0)
			this.finished = true;
	}

	public final void paintBottom(ScaledGraphics g, int x, int y) {
		Drawer.draw(g, this.id, x, y, Sprite.TRANS_NONE, 33);
	}

	/**
	 * Same draw as paintBottom, mirrored horizontally.
	 */
	public final void paintBottomMirror(ScaledGraphics g, int x, int y) {
		Drawer.draw(g, this.id, x, y, Sprite.TRANS_MIRROR, 33);
	}
}
