/**
 * An item lying on the map: its id on the map, what it is (template), where it lies (x, y), and
 * whether it is gone.
 */
public final class ServerListLoader8 {

	public int id;

	/**
	 * Each item gets its own template object, so changing one does not change another.
	 */
	public ItemTemplate template = new ItemTemplate();

	public int x;

	public int y;

	public boolean gone;
}
