/**
 * The values a PendingEntry picks from, one per index.
 */
public final class EntryHolder {

	/**
	 * Entry i is the value chosen by index i.
	 */
	public ServerConnector12[] entries;
}
