/**
 * What a kind of item is: its id, the first value of its range, its type (mode, 19 for money) and
 * whether it stacks (enabled).
 */
public final class ItemTemplate {

	public short id;

	public short rangeStart;

	public byte mode;

	public boolean enabled;
}
