/**
 * An item in a bag: its slot (id), what it is (template) and how many (count).
 */
public final class Route {

	public int id;

	public ItemTemplate template = new ItemTemplate();

	public int count;
}
