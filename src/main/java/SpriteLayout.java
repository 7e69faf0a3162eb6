/*
 * Places an image on a 24-pixel grid and draws it, and separately runs a polling loop that fetches
 * the server list from a fixed host. connectAndLoad repeats while the static running flag is true:
 * it sleeps, connects, sends the handshake and reads a status line. On "1" it fills
 * ListStore.entries and addresses, builds the parallel GameMidlet server arrays, then starts the
 * login screen and clears running. The caller must set running before calling, and any failure
 * leads to another attempt.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class SpriteLayout {
	/**
	 * Pixel position fixed by the constructor from the grid cell.
	 */
	private int posX;
	private int posY;
	/**
	 * Key into Registry.images, looked up as its decimal string on every paint.
	 */
	public int imageId;

	/**
	 * The loop in connectAndLoad runs only while this is true and clears it once the server list
	 * has been applied.
	 */
	public static boolean running;
	public static boolean responseOk = false;
	public static StringList addresses = new StringList();
	public static boolean handshakeSent = false;

	public SpriteLayout(int col, int row) {
		// For example, col 2 and row 1 give posX 12 + 48 = 60 and posY 24 + 24 + 3 = 51.
		posX = 12 + col * 24;
		posY = 24 + row * 24 + 3;
	}

	private Object loadImage() {
		return Registry.images.get(String.valueOf(imageId));
	}

	public final void paint(ScaledGraphics g) {
		// Nothing is drawn while connecting or until the image is in Registry.images.
		if (GameScreen.connecting || loadImage() == null) {
			return;
		}
		g.drawImage((Image) loadImage(), posX, posY, 33);
	}

	// Polls the server until the server list has been received and applied.
	public static void connectAndLoad() {
		while (running) {
			try {
				// After the first handshake the logo is not shown again on retries.
				if (!handshakeSent) {
					GameScreen.showTimedLogo();
				}
				// The sleep also spaces out retries, because every failure falls through to the
				// next iteration.
				Thread.sleep(3120);
				String host = "203.0.113.10";
				int port = 8080;
				try {
					SocketClient client = NetHelper.openConnection(host, port);
					// Resetting here means the handshake is written on every new connection.
					responseOk = false;
					try {
						OutputStream os = client.getOutputStream();
						InputStream is = client.getInputStream();
						if (!responseOk) {
							NetHelper.writeLine(os, Protocol.handshake);
							handshakeSent = true;
						}
						// "1" signals that the server accepted the request
						responseOk = NetHelper.readLine(is).trim().equals("1");
						if (!responseOk) {
							GameScreen.showError(NetHelper.readLine(is));
						} else {
							// Reply order after "1": info, a line count, that many lines,
							// last, the server table, then a comma-separated address line.
							String info = NetHelper.readLine(is);
							// A non-numeric count throws, which the outer handler reports as a
							// connection error before the loop retries.
							int lineCount = Integer.parseInt(NetHelper.readLine(is));
							StringBuffer lines = new StringBuffer();
							for (int i = 0; i < lineCount; i++) {
								String user = NetHelper.readLine(is);
								lines.append(user).append("\n");
							}
							String last = NetHelper.readLine(is);

							// Both are cleared first, so entries ends with exactly three items:
							// info, the joined lines and last.
							ListStore.entries.removeAllElements();
							addresses.removeAllElements();
							ListStore.entries.addElement(info);
							ListStore.entries.addElement(lines.toString());
							ListStore.entries.addElement(last);

							String serverTable = NetHelper.readLine(is);
							String[] addressParts = NetHelper.split(NetHelper.readLine(is), ",");
							for (int i = 0; i < addressParts.length; i++) {
								addresses.addElement(addressParts[i].trim());
							}

							GameScreen.pendingScreen = null;
							try {
								// Each entry has the form name:host:port:type
								String[] servers = NetHelper.split(serverTable, ",");
								GameMidlet.serverNames = new String[servers.length];
								GameMidlet.serverHosts = new String[servers.length];
								GameMidlet.serverPorts = new short[servers.length];
								GameMidlet.serverFlags = new byte[servers.length];
								GameMidlet.serverIds = new int[servers.length];
								for (int i = 0; i < servers.length; i++) {
									String entry = servers[i].trim();
									// An entry with fewer than four fields, or a bad number,
									// throws into the catch below, which leaves running set so the
									// loop polls again.
									String[] details = NetHelper.split(entry, ":");
									GameMidlet.serverNames[i] = details[0];
									GameMidlet.serverHosts[i] = details[1];
									GameMidlet.serverPorts[i] = Short.parseShort(details[2]);
									GameMidlet.serverFlags[i] = Byte.parseByte(details[3]);
									// Each server's id is its index in the table.
									GameMidlet.serverIds[i] = i;
								}
								GameMidlet.applyServerList();
								ResourceLoader.load();
								GameScreen.initialize();
								GameScreen.loginScreen.start();
								running = false;
							} catch (Exception err) {
								GameScreen.showError("Lỗi load danh sách server");
							}
						}
					} finally {
						if (client != null) {
							try {
								client.close();
							} catch (Exception ignored) {
							}
						}
					}
				} catch (Exception err) {
					err.printStackTrace();
					GameScreen.showError("Không thể kết nối tới server");
				}
			} catch (Exception ignored) {
			}

		}
	}

}
