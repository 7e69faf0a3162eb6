/**
 * The notice store: the server-list fetch adds its info line, notice lines and last line here.
 */
public final class ListStore {

	/**
	 * Holds three entries after a fetch (info, notices, last line), replaced as a whole each time.
	 */
	public static StringList entries = new StringList();
}
