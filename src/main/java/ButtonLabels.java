/**
 * Texts shown on the screens and buttons.
 */
public final class ButtonLabels {

	public static final String OK = "OK";

	public static final String serverListTitle = "\u0110ang t\u1ea3i danh s\u00e1ch server...";
}
