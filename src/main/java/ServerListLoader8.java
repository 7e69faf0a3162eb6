/**
 * An item lying on the map: its id on the map (baseX), what it is (config), where it lies
 * (startX, count), and whether it is gone (closed).
 */
public final class ServerListLoader8 {

	public int baseX;

	public ItemTemplate config = new ItemTemplate();

	public int startX;

	public int count;

	public boolean closed;
}
