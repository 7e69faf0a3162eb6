import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Loads the game's art. No art ships with the client, so every image is a blank placeholder of the
 * size its users draw.
 */
public final class ResourceLoader {

	/** The effect sheets: frames of one size stacked down each sheet. */
	public static void load() {
		// Each sheet is eight frames tall: sheet1's frames are 20 by 20, so it is 160 high;
		// sheet2's are 14 by 15.
		Registry.sheet0 = blank(3, 3 * 8, 0xFFFFFF);
		Registry.sheet1 = blank(20, 20 * 8, 0xFFFFFF);
		Registry.sheet2 = blank(14, 15 * 8, 0xFFFFFF);
		Registry.sheet3 = blank(8, 8 * 8, 0xFFFFFF);
		Registry.sheet4 = blank(8, 8 * 8, 0xFFFFFF);
		Registry.sheet5 = blank(14, 14 * 8, 0xFFFFFF);
	}

	/** The bytes kept in the phone's store under the name, or null. */
	public static byte[] load(String name) {
		try {
			// With false, a missing store throws and is reported as null instead of being created
			// empty.
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				// Only record 1 is used; save keeps everything in it.
				return store.getRecord(1);
			} finally {
				// Closed even when reading fails, so each open is matched by a close.
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			return null;
		}
	}

	public static void save(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// Record ids start at 1, so the first save adds record 1 and later saves overwrite it.
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static Image blank(int width, int height, int color) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		return image;
	}
}
