import javax.microedition.rms.RecordStore;

/**
 * Settings kept on the phone: the chosen language.
 */
public final class GameSettings {

	private static final String STORE = "settings";

	/** The chosen language, or -1 before one is chosen. */
	public static int getLanguageIndex() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				return store.getNumRecords() > 0 ? store.getRecord(1)[0] : -1;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			return -1;
		}
	}

	public static void setLanguageIndex(int index) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			byte[] record = { (byte) index };
			if (store.getNumRecords() > 0)
				store.setRecord(1, record, 0, 1);
			else
				store.addRecord(record, 0, 1);
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
