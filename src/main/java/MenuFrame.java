/**
 * A person's menu: its rows, each a label followed by what it offers.
 */
public final class MenuFrame {

	/**
	 * Element 0 of each row is its label; the rest are what it offers.
	 */
	public String[][] rows;
}
