/**
 * What a kind of item or monster is: its id.
 */
public final class ItemTemplate {

	public int id;
}
