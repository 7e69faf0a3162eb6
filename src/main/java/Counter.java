/**
 * A count that grows while something goes on (ServerLoader7.waitForQ); current is null when
 * nothing is counted.
 */
public final class Counter {

	public static Counter current;

	public int value;
}
