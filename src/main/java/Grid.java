/**
 * When the cave's bosses come (AutoHunt): the hour before theirs, and how many minutes of their
 * hour they stay.
 */
public final class Grid {

	public static int startRow = 19;

	public static int rowCount = 30;
}
