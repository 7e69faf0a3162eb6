/*
 * Polls one fixed server until it returns a server list, then stores the list and starts the game.
 * Each pass opens a connection, sends the handshake and reads a status line. On "1" it fills
 * ListStore.entries, the address list and the GameMidlet server arrays from the lines that follow,
 * then loads resources and starts the login screen. The static running flag keeps the loop going
 * and is cleared only after that whole sequence succeeds.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader18{

	public static StringList addresses = new StringList();

	public static boolean handshakeSent;
	public static boolean running;
	public static boolean responseOk;

	public short[] shortCodes;
	public short[] shortCodesBackup;

	public byte[] byteCodes;
	public byte[] byteCodesBackup;
	public byte[] byteCodesAlt;

	public static void pollServerLoop() {
		while (running) {
			try {
				// The logo is shown only until the first handshake has been written.
				if (!handshakeSent) {
					GameScreen.showTimedLogo();
				}

				// Every attempt, the first included, waits about 3.1 seconds, so failures are
				// retried at that pace.
				Thread.sleep(3120L);

				String host = "203.0.113.10";
				int port = 8080;

				try {
					SocketClient connection = NetHelper.openConnection(host, port);
					responseOk = false;

					OutputStream out = null;
					InputStream in = null;

					try {
						out = connection.getOutputStream();
						in = connection.getInputStream();

						if (!responseOk) {
							NetHelper.writeLine(out, Protocol.handshake);
							handshakeSent = true;
						}

						// "1" means the server sent the list; anything else is followed by an error message
						String statusLine = NetHelper.readLine(in);
						// The flag starts false on each new connection, so the handshake is always
						// sent.
						responseOk = statusLine.trim().equals("1");

						if (!responseOk) {
							String errorMessage = NetHelper.readLine(in);
							GameScreen.showError(errorMessage);
						} else {
							String info = NetHelper.readLine(in);
							// The count says how many following lines make up the block; for
							// example "2" then "a" and "b" gives "a\nb\n".
							int lineCount = Integer.parseInt(NetHelper.readLine(in));

							StringBuffer lines = new StringBuffer();
							for (int i = 0; i < lineCount; i++) {
								lines.append(NetHelper.readLine(in)).append("\n");
							}

							String last = NetHelper.readLine(in);

							// These three elements are appended on every successful status, after
							// the lists are cleared, as are the ids below.
							ListStore.entries.removeAllElements();
							addresses.removeAllElements();
							ListStore.entries.addElement(info);
							ListStore.entries.addElement(lines.toString());
							ListStore.entries.addElement(last);

							String serverTable = NetHelper.readLine(in);
							// Each address is trimmed, so " x , y" gives "x" and "y".
							String[] addressParts = NetHelper.split(NetHelper.readLine(in), ",");
							for (int i = 0; i < addressParts.length; i++) {
								addresses.addElement(addressParts[i].trim());
							}

							GameScreen.pendingScreen = null;

							try {
								// each entry is "name:value:code:flag"
								String[] entries = NetHelper.split(serverTable, ",");
								GameMidlet.serverNames = new String[entries.length];
								GameMidlet.serverHosts = new String[entries.length];
								GameMidlet.serverPorts = new short[entries.length];
								GameMidlet.serverFlags = new byte[entries.length];
								GameMidlet.serverIds = new int[entries.length];

								for (int i = 0; i < entries.length; i++) {
									// An entry such as "A:h:80:1" gives name "A", host "h", port
									// 80 and flag 1. Fewer than four parts throws, which is caught
									// below, so running stays true and the loop retries.
									String[] parts = NetHelper.split(entries[i].trim(), ":");
									GameMidlet.serverNames[i] = parts[0];
									GameMidlet.serverHosts[i] = parts[1];
									GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
									GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
									// Ids are just the array positions 0 to n-1.
									GameMidlet.serverIds[i] = i;
								}

								GameMidlet.applyServerList();
								ResourceLoader.load();
								GameScreen.initialize();
								GameScreen.loginScreen.start();
								running = false;
							} catch (Exception e) {
								GameScreen.showError("Lỗi load danh sách server");
							}
						}
					} finally {
						// The connection is closed whether reading succeeded or threw.
						if (connection != null) {
							try {
								connection.close();
							} catch (Exception ignore) {
							}
						}
					}
				} catch (Exception e) {
					// A connection failure, or a read or count-parse failure, ends up here and
					// shows the connection error. The loop then tries again.
					e.printStackTrace();
					GameScreen.showError("Không thể kết nối tới server");
				}
			} catch (Exception ignore) {
			}
		}
	}
}
