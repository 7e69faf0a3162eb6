/*
 * Repeatedly connects to a configuration server, sends a handshake and, on a "1" reply, reads an
 * info line, a counted block of config lines, a final line, a server table and an address list.
 * The first three go into ListStore.entries, the addresses into addresses, and the table fills
 * GameMidlet's parallel server arrays. It then loads resources, starts the login screen and clears
 * running to end the loop; on any failure it shows an error and retries after the pause.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerConnector6 {
	public int timeout;
	public ServerConnector7[] frames;
	/**
	 * The loop runs while this is true; runLoop sets it to false once the server list is loaded.
	 */
	public static boolean running;
	public static boolean responseOk;
	
	/** Danh sách địa chỉ server nhận được từ máy chủ cấu hình */
	public static StringList addresses = new StringList();


	/** true sau khi đã gửi handshake tới server */
	public static boolean handshakeSent;

	/** Vòng lặp kết nối tới máy chủ cấu hình và nạp danh sách server. */
	public static void runLoop() {
		while (running) {
			try {
				if (!handshakeSent) {
					GameScreen.showTimedLogo();
				}
				// Chờ một nhịp ngắn rồi bắt đầu handshake/config server.
				Thread.sleep(3120L);
				String host = "203.0.113.10";
				int port = 8080;
				try {
					SocketClient socket = null;
					try {
						socket = NetHelper.openConnection(host, port);
						responseOk = false;
						OutputStream outputStream = socket.getOutputStream();
						InputStream inputStream = socket.getInputStream();
						// Gửi handshake khi server chưa chấp nhận.
						if (!responseOk) {
							NetHelper.writeLine(outputStream, Protocol.handshake);
							handshakeSent = true;
						}
						// The reply is trimmed, so "1" followed by spaces still counts as
						// accepted; any other reply means the next line holds the error text.
						responseOk = NetHelper.readLine(inputStream).trim().equals("1");
						if (!responseOk) {
							GameScreen.showError(NetHelper.readLine(inputStream));
						} else {

							String info = NetHelper.readLine(inputStream);
							// Throws NumberFormatException on a non-numeric count, which the outer
							// catch reports as a connection failure.
							int configLineCount = Integer.parseInt(NetHelper.readLine(inputStream));
							StringBuffer lines = new StringBuffer();
							for (int i = 0; i < configLineCount; i++) {
								lines.append(NetHelper.readLine(inputStream)).append("\n");
							}
							String last = NetHelper.readLine(inputStream);

							// Both lists are cleared first so a retry does not add the same
							// entries twice.
							ListStore.entries.removeAllElements();
							addresses.removeAllElements();
							ListStore.entries.addElement(info);
							ListStore.entries.addElement(lines.toString());
							ListStore.entries.addElement(last);
							// Danh sách server, mỗi mục dạng a:b:số:số, cách nhau
							// bởi dấu phẩy.
							String serverTable = NetHelper.readLine(inputStream);
							String[] addressParts = NetHelper.split(NetHelper.readLine(inputStream), ",");
							for (int i = 0; i < addressParts.length; i++) {
								addresses.addElement(addressParts[i].trim());
							}
							GameScreen.pendingScreen = null;
							try {
								String[] serverEntries = NetHelper.split(serverTable, ",");
								GameMidlet.serverNames = new String[serverEntries.length];
								GameMidlet.serverHosts = new String[serverEntries.length];
								GameMidlet.serverPorts = new short[serverEntries.length];
								GameMidlet.serverFlags = new byte[serverEntries.length];
								GameMidlet.serverIds = new int[serverEntries.length];
								int j = 0;
								while (j < serverEntries.length) {
									// For "S1:h:14444:0" this gives name S1, host h, port 14444
									// and flag 0; a port above 32767 makes Short.parseShort throw.
									String[] parts = NetHelper.split(serverEntries[j].trim(), ":");
									GameMidlet.serverNames[j] = parts[0];
									GameMidlet.serverHosts[j] = parts[1];
									GameMidlet.serverPorts[j] = Short.parseShort(parts[2]);
									GameMidlet.serverFlags[j] = Byte.parseByte(parts[3]);
									GameMidlet.serverIds[j] = j;
									j++;
								}
								GameMidlet.applyServerList();
								ResourceLoader.load();
								GameScreen.initialize();
								GameScreen.loginScreen.start();
								ServerConnector6.running = false;
							} catch (Exception e) {
								GameScreen.showError("Lỗi load danh sách server");
							}
						}
					} finally {
						// socket stays null if openConnection threw, so the close is skipped.
						if (socket != null) {
							try {
								socket.close();
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					GameScreen.showError("Không thể kết nối tới server");
				}
			} catch (Exception e) {
			}
		}
	}
}
