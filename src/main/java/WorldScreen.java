/**
 * The map the player's character walks on.
 */
public final class WorldScreen extends GameScreen2 {

	/** While the player is in the game, a dropped session is logged in again. */
	public final void onResume() {
		NetHelper.backup = true;
	}

	public final void paint(ScaledGraphics g) {
		g.setColor(0x2E5A1C);
		g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// The skill bar: one cell per slot along the bottom, each with its cooldown.
		for (short slot = 0; slot < 5; slot++) {
			ServerLoader3 skill = ServerListLoader35.getEntry(slot);
			if (skill != null)
				skill.paint(20 + slot * 24, GameScreen.screenHeight - 40, g);
		}
	}
}
