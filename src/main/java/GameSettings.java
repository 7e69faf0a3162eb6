/**
 * Settings kept on the phone: the chosen language.
 */
public final class GameSettings {

	private static final String STORE = "settings";

	/** The chosen language, or -1 before one is chosen. */
	public static int getLanguageIndex() {
		byte[] record = ResourceLoader.load(STORE);
		return record == null ? -1 : record[0];
	}

	public static void setLanguageIndex(int index) {
		// The cast keeps only the low eight bits, so 200 is stored and read back as -56.
		ResourceLoader.save(STORE, new byte[] { (byte) index });
	}
}
