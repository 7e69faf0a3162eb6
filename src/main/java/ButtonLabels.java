/**
 * Texts shown on the screens and buttons.
 */
public final class ButtonLabels {

	public static final String OK = "OK";

	/**
	 * Vietnamese texts are given as Unicode escapes, which keeps the source file ASCII-only.
	 */
	public static final String cancel = "H\u1ee7y";

	public static final String delete = "X\u00f3a";

	/** The input dialog's left button, which closes it. */
	public static final String close = "\u0110\u00f3ng";

	/**
	 * Written in both languages, because it is shown before any language is chosen.
	 */
	public static final String chooseLanguage = "Ch\u1ecdn ng\u00f4n ng\u1eef / Choose language";

	/**
	 * Indexes 0 and 1 are the values the language buttons pass to GameSettings.setLanguageIndex.
	 */
	public static final String[] languages = { "Ti\u1ebfng Vi\u1ec7t", "English" };

	public static final String noticeTitle = "Th\u00f4ng b\u00e1o";

	public static final String smsSent = "\u0110\u00e3 g\u1eedi tin nh\u1eafn";

	public static final String smsFailed = "G\u1eedi tin nh\u1eafn kh\u00f4ng th\u00e0nh c\u00f4ng";

	public static final String nextLabel = "Ti\u1ebfp";

	public static final String start = "Ch\u1ea1y";

	public static final String stop = "D\u1eebng";

	public static final String server = "M\u00e1y ch\u1ee7";

	public static final String character = "Nh\u00e2n v\u1eadt";

	public static final String account = "T\u00e0i kho\u1ea3n";

	public static final String password = "M\u1eadt kh\u1ea9u";

	public static final String loggingIn = "\u0110ang \u0111\u0103ng nh\u1eadp...";

	public static final String cannotConnect = "Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server";

	/** The unit and the kinds of a reward line (ServerListLoader.parseServerList). */
	public static final String[] labels = { "x", "Lo\u1ea1i 1", "Lo\u1ea1i 2", "Lo\u1ea1i 3", "Lo\u1ea1i 4", "Lo\u1ea1i 5", "Lo\u1ea1i 6" };

	public static final String item = "V\u1eadt ph\u1ea9m (id ho\u1eb7c id:qu\u00e1i)";

	public static final String serverListTitle = "\u0110ang t\u1ea3i danh s\u00e1ch server...";
}
