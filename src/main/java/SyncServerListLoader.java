/*
 * Keeps polling a fixed server until it acknowledges, then loads the server list and starts the
 * login screen. Each pass of syncServerList waits about three seconds, connects, and sends the
 * handshake. It then reads a status line and, on "1", reads in order: an info line, a count, that
 * many lines, a last line, the server data and a comma-separated address line. Results fill
 * ListStore.entries, addresses and the GameMidlet server arrays, and success clears running. Any
 * other reply or error shows a message, and the loop tries again.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class SyncServerListLoader {
	/**
	 * A caller must set this true before calling syncServerList, or the loop never runs; only a
	 * fully loaded server list clears it.
	 */
	public static boolean running;

	// server settings
	private static final String HOST;
	private static final int PORT;

	public static boolean responseOk;

	public Image image = null;
	public long requestedAt = 0L;
	public long lastUsed = System.currentTimeMillis();

	public static StringList addresses;

	public static boolean handshakeSent;

	static {
		SyncServerListLoader.addresses = new StringList();
		SyncServerListLoader.handshakeSent = false;
		HOST = "203.0.113.10";
		PORT = 8080;
	}
	
	public static void syncServerList() {
		while (SyncServerListLoader.running) {
			try {
				if (!SyncServerListLoader.handshakeSent) {
					GameScreen.showTimedLogo();
				}
				// Runs before every attempt, including the first, so retries are spaced about 3.12
				// seconds apart.
				Thread.sleep(3120L);
				try {
					SocketClient socket = NetHelper.openConnection(SyncServerListLoader.HOST, SyncServerListLoader.PORT);
					SyncServerListLoader.responseOk = false;
					try {
						OutputStream out = socket.getOutputStream();
						InputStream in = socket.getInputStream();
						// the request is only sent while the server has not acknowledged yet
						if (!SyncServerListLoader.responseOk) {
							NetHelper.writeLine(out, Protocol.handshake);
							SyncServerListLoader.handshakeSent = true;
						}
						// Only the exact line "1" counts as acknowledged.
						SyncServerListLoader.responseOk = NetHelper.readLine(in).trim().equals("1");
						if (!SyncServerListLoader.responseOk) {
							GameScreen.showError(NetHelper.readLine(in));
						}
						else {
							final String info = NetHelper.readLine(in);
							// A count that is not a number throws here and ends up in the
							// connection-error handler below.
							final int deletedCount = Integer.parseInt(NetHelper.readLine(in));
							final StringBuffer lines = new StringBuffer();
							for (int i = 0; i < deletedCount; ++i) {
								lines.append(NetHelper.readLine(in)).append("\n");
							}
							final String last = NetHelper.readLine(in);
							// Both lists are cleared first, so entries ends up holding exactly
							// three elements: info, the joined lines and the last line.
							ListStore.entries.removeAllElements();
							SyncServerListLoader.addresses.removeAllElements();
							ListStore.entries.addElement(info);
							ListStore.entries.addElement(lines.toString());
							ListStore.entries.addElement(last);
							final String serversData = NetHelper.readLine(in);
							final String[] addressParts = NetHelper.split(NetHelper.readLine(in), ",");
							for (int j = 0; j < addressParts.length; ++j) {
								SyncServerListLoader.addresses.addElement(addressParts[j].trim());
							}
							GameScreen.pendingScreen = null;
							try {
								// parse server list
								final String[] servers = NetHelper.split(serversData, ",");
								GameMidlet.serverNames = new String[servers.length];
								GameMidlet.serverHosts = new String[servers.length];
								GameMidlet.serverPorts = new short[servers.length];
								GameMidlet.serverFlags = new byte[servers.length];
								GameMidlet.serverIds = new int[servers.length];
								// Each entry has the form name:host:port:flags, so "A:h:1234:0"
								// gives port 1234 and flag 0. An entry with fewer than four
								// fields, or a port above 32767, throws and shows the list-loading
								// error.
								for (int k = 0; k < servers.length;) {
									final String[] fields = NetHelper.split(servers[k].trim(), ":");
									GameMidlet.serverNames[k] = fields[0];
									GameMidlet.serverHosts[k] = fields[1];
									GameMidlet.serverPorts[k] = Short.parseShort(fields[2]);
									GameMidlet.serverFlags[k] = Byte.parseByte(fields[3]);
									// k is read before it is incremented, so the ids run 0 to n-1
									// and match the array positions.
									GameMidlet.serverIds[k] = k++;
								}
								GameMidlet.applyServerList(); // apply parsed list
								ResourceLoader.load();
								GameScreen.initialize();
								GameScreen.loginScreen.start();
								SyncServerListLoader.running = false;
							}
							catch (Exception ex2) {
								GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
							}
						}
					}
					finally {
						// Runs on success and on failure alike, so the connection is closed before
						// the next attempt.
						if (socket != null) {
							try {
								socket.close();
							}
							catch (Exception ex) {}
						}
					}
				}
				catch (Exception ex3) {
					ex3.printStackTrace();
					GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
				}
			}
			catch (Exception ex4) {}
		}
	}
}
