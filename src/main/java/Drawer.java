import javax.microedition.lcdui.Image;

/**
 * Draws icons by id. An icon comes from the phone's store, or else is asked of the game server,
 * again at most once a minute; nothing is drawn until it has come.
 */
public final class Drawer {

	public static void draw(ScaledGraphics g, int id, int x, int y, int transform, int anchor) {
		Image image = icon(id);
		if (image != null)
			g.drawRegion(image, 0, 0, ScaledGraphics.getImageWidth(image), ScaledGraphics.getImageHeight(image), transform, x, y, anchor);
	}

	public static Image icon(int id) {
		String key = String.valueOf(id);
		SyncServerListLoader icon = (SyncServerListLoader) Registry.icons.get(key);
		// The first lookup of an id reads the phone's store. The entry is kept even when no image
		// is found, so the store is read once per id.
		if (icon == null) {
			Registry.icons.put(key, icon = new SyncServerListLoader());
			icon.image = MessageQueue.toImage(ResourceLoader.load(key));
		}
		// A missing image is asked of the server at most once every 60 000 ms.
		if (icon.image == null && System.currentTimeMillis() - icon.requestedAt > 60000L) {
			icon.requestedAt = System.currentTimeMillis();
			Dispatcher.getInstance().requestIcon((short) id);
		}
		return icon.image;
	}

	/** The game server's answer to an icon request: kept in memory and in the phone's store. */
	public static void cacheIcon(short id, byte[] data) {
		// A fresh entry replaces the old one, including its image and its request time.
		SyncServerListLoader icon = new SyncServerListLoader();
		icon.image = MessageQueue.toImage(data);
		Registry.icons.put(String.valueOf(id), icon);
		ResourceLoader.save(String.valueOf(id), data);
	}
}
