import javax.microedition.lcdui.Image;

/**
 * Turns image bytes (PNG) into an Image.
 */
public final class MessageQueue {

	/** Null when there are no bytes or they are no image. */
	public static Image toImage(byte[] data) {
		// Bytes that are no decodable image make createImage throw, and that is reported as null.
		try {
			return data == null ? null : Image.createImage(data, 0, data.length);
		} catch (Exception ex) {
			return null;
		}
	}
}
