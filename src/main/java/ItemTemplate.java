/**
 * What a kind of item or monster is: its id, and the first value of its range.
 */
public final class ItemTemplate {

	public short id;

	public short rangeStart;
}
