/**
 * When the cave's bosses come (AutoHunt): the hour before theirs, and how many minutes of their
 * hour they stay.
 */
public final class Grid {

	/**
	 * With 19 here the bosses come at hour 20 and, with 30 minutes, stay until 20:30.
	 */
	public static int hourBefore = 19;

	public static int stayMinutes = 30;
}
