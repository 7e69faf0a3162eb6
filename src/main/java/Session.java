/**
 * The game session's world: loaded once the character has entered it; reset forgets what the
 * session had sent of the map, all but the player's own character, the first of the units.
 */
public final class Session {

	public static boolean loaded;

	public static void reset() {
		Registry.mapItems.removeAllElements();
		Registry.npcs.removeAllElements();
		Registry.monsters.removeAllElements();
		Registry.units.removeAllElements();
		// Added back right after the clear, so the player's own character is always first in
		// units.
		Registry.units.addElement(Unit.getCurrent());
		Entry.updateAll();
	}
}
