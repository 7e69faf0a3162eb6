/**
 * An item in a bag or worn: its slot (id), what it is (template), how many (count), its limit,
 * priority, expiry (timestamp), kind, and its options (ServerListLoader9).
 */
public final class Route {

	public int id;

	public ItemTemplate template = new ItemTemplate();

	/**
	 * How many of the item this slot holds; Unit.countInBag reads it.
	 */
	public int count;

	public int limit;

	public byte priority;

	public long timestamp;

	public byte kind;

	public StringList options = new StringList();

	/** Kept: the autos do not sell it. */
	public boolean kept;
}
