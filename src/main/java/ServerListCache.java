/*
 * A synchronized Hashtable subclass that also holds a static startup loop. While running is true,
 * connectAndLoadServers waits 3120 ms, connects, sends the handshake and reads a status line. On
 * success it fills ListStore.entries, the shared address list and GameMidlet's parallel server
 * arrays, then starts the login screen; failures show an error and the loop retries.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public final class ServerListCache extends Hashtable {
	public ServerListCache() {
	}
	public static boolean running;
	public static boolean responseOk;
	public static StringList addresses;
	public static boolean handshakeSent;

	public final synchronized Object putEntry(String key, Object value) {
		return super.put(key, value);
	}

	public final synchronized void clear() {
		super.clear();
	}

	public final synchronized Object remove(Object key) {
		return super.remove(key);
	}

	public final synchronized Object getEntry(String key) {
		return super.get(key);
	}

	public static void connectAndLoadServers() {
		while (running) {
			try {
				if (!handshakeSent) {
					GameScreen.showTimedLogo();
				}

				Thread.sleep(3120L);

					String host = "203.0.113.10";
					int port = 8080;

				try {
					SocketClient client = NetHelper.openConnection(host, port);
					handshakeSent = false;
					try {
						OutputStream out = client.getOutputStream();
						InputStream in = client.getInputStream();
						if (!handshakeSent) {
							NetHelper.writeLine(out, Protocol.handshake);
							// The handshake goes out on each connection; the flag stays set at the next
							// pass's start, so the logo shows only once.
							handshakeSent = true;
						}

						// Only a status line equal to "1" after trimming counts as success; any
						// other status is followed by one error-message line.
						responseOk = NetHelper.readLine(in).trim().equals("1");
						if (!responseOk) {
							GameScreen.showError(NetHelper.readLine(in));
						} else {
							String info = NetHelper.readLine(in);
							// A non-numeric count throws here and lands in the outer catch, which
							// reports a connection error, so the loop tries again.
							int pageCount = Integer.parseInt(NetHelper.readLine(in));
							StringBuffer lines = new StringBuffer();

							for (int i = 0; i < pageCount; ++i) {
								lines.append(NetHelper.readLine(in)).append("\n");
							}

							String last = NetHelper.readLine(in);
							// Entries are rebuilt in a fixed order: info at index 0, the joined
							// page lines at 1 and the last line at 2.
							ListStore.entries.removeAllElements();
							addresses.removeAllElements();
							ListStore.entries.addElement(info);
							ListStore.entries.addElement(lines.toString());
							ListStore.entries.addElement(last);
							String serverTable = NetHelper.readLine(in);
							String[] addressParts = NetHelper.split(NetHelper.readLine(in), ",");

							for (int i = 0; i < addressParts.length; ++i) {
								addresses.addElement(addressParts[i].trim());
							}

							GameScreen.pendingScreen = null;

							try {
								// Each comma-separated entry is name:host:port:flags. For example,
								// "A:h:5000:1" gives name A, host h, port 5000, flag 1 and an id
								// equal to its position.
								String[] servers = NetHelper.split(serverTable, ",");
								GameMidlet.serverNames = new String[servers.length];
								GameMidlet.serverHosts = new String[servers.length];
								GameMidlet.serverPorts = new short[servers.length];
								GameMidlet.serverFlags = new byte[servers.length];
								GameMidlet.serverIds = new int[servers.length];

								// each entry stores its own index; the index advances here
								for (int i = 0; i < servers.length;) {
									String[] fields = NetHelper.split(servers[i].trim(), ":");
									GameMidlet.serverNames[i] = fields[0];
									GameMidlet.serverHosts[i] = fields[1];
									// A port above 32767 or a missing field throws into the catch
									// below, which shows a load error and leaves running true.
									GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
									GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
									GameMidlet.serverIds[i] = i++;
								}

								GameMidlet.applyServerList();
								ResourceLoader.load();
								GameScreen.initialize();
								GameScreen.loginScreen.start();
								// Cleared only after every step above succeeds, which ends the
								// retry loop.
								running = false;
							} catch (Exception loadError) {
								GameScreen.showError("Lỗi load danh sách server");
							}
						}
					} finally {
						if (client != null) {
							try {
								client.close();
							} catch (Exception closeError) {
							}
						}

					}
				} catch (Exception connectError) {
					connectError.printStackTrace();
					GameScreen.showError("Không thể kết nối tới server");
				}
			} catch (Exception loopError) {
			}
		}

	}

	static {
		// Created at class load, so the loop can empty and refill the list without a null check.
		addresses = new StringList();
	}
}
