/**
 * Shared helpers of the bots and the message layer.
 */
public final class StringUtil {

	/** Called with each message read from the game server; nothing yet watches them. */
	public static void init(byte kind, byte[] data) {
	}
}
