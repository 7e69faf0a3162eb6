/**
 * What a kind of item is: its id, the first value of its range, its type (19 for money) and
 * whether it stacks.
 */
public final class ItemTemplate {

	public short id;

	public short rangeStart;

	/**
	 * Kept as a byte, so type values run from -128 to 127.
	 */
	public byte type;

	public boolean stackable;
}
