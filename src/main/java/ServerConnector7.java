/**
 * One frame of an effect pool: the icon drawn at an offset from the effect's origin.
 */
public final class ServerConnector7 {

	/** Horizontal and vertical offset, and the icon id. */
	public int dx;

	public int dy;

	/**
	 * dx and dy are relative, so one frame fits wherever the effect is drawn.
	 */
	public int icon;
}
