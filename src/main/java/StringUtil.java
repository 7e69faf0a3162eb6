/**
 * Shared helpers of the bots and the message layer.
 */
public final class StringUtil {

	/** Sizes that replace a skill's own draw size while their flags are set. */
	public static boolean useScaled;

	public static boolean useScaledHeight;

	public static int scaledWidth;

	public static int scaledHeight;

	/** Called with each message read from the game server; nothing yet watches them. */
	public static void init(byte kind, byte[] data) {
	}
}
