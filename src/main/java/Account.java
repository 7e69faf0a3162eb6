/**
 * The account the player logs in with, and the index of the character played.
 */
public final class Account {

	/**
	 * Both start empty rather than null.
	 */
	public static String username = "";

	public static String password = "";

	/**
	 * Index of the character within the account's list.
	 */
	public static int character;
}
