import java.io.InputStream;
import java.io.OutputStream;

public final class ServerConnector6 {
	public int timeout;
	public ServerConnector7[] entries;
	public static boolean running;
	public static boolean ok;
	
	/** Danh sách địa chỉ server nhận được từ máy chủ cấu hình */
	public static StringList serverAddresses = new StringList();


	/** true sau khi đã gửi handshake tới server */
	public static boolean configSent;

	/** Vòng lặp kết nối tới máy chủ cấu hình và nạp danh sách server. */
	public static void runLoop() {
		while (running) {
			try {
				if (!configSent) {
					GameScreen.showTimedLogo();
				}
				// Chờ một nhịp ngắn rồi bắt đầu handshake/config server.
				Thread.sleep(3120L);
				String host = "203.0.113.10";
				int port = 8080;
				try {
					SocketClient socket = null;
					try {
						socket = ServerConnector13.openConnection(host, port);
						OutputStream outputStream = socket.getOutputStream();
						InputStream inputStream = socket.getInputStream();
						// Gửi handshake khi server chưa chấp nhận.
						if (!ok) {
							ServerConnector13.writeLine(outputStream, Protocol.handshakeMessage);
							configSent = true;
						}
						// Only "1" after trimming counts as accepted; otherwise the next line is
						// the error text.
						ok = ServerConnector13.readLine(inputStream).trim().equals("1");
						if (!ok) {
							GameScreen.showError(ServerConnector13.readLine(inputStream));
						} else {

							String fallbackSelectText = ServerConnector13.readLine(inputStream);
							// A non-numeric count throws and is reported as a connection error.
							int configLineCount = Integer.parseInt(ServerConnector13.readLine(inputStream));
							StringBuffer tabCsvSql = new StringBuffer();
							for (int i = 0; i < configLineCount; i++) {
								tabCsvSql.append(ServerConnector13.readLine(inputStream)).append("\n");
							}
							String upstreamVersion = ServerConnector13.readLine(inputStream);

							ListStore.records.addElement(fallbackSelectText);
							ListStore.records.addElement(tabCsvSql.toString());
							ListStore.records.addElement(upstreamVersion);
							// Danh sách server, mỗi mục dạng a:b:số:số, cách nhau
							// bởi dấu phẩy.
							String serverListData = ServerConnector13.readLine(inputStream);
							// This is the line after the server list, so the two reads must stay
							// in this order.
							String[] serverInfoLine = StringUtil.split(ServerConnector13.readLine(inputStream), ",");
							for (int i = 0; i < serverInfoLine.length; i++) {
								serverAddresses.addElement(serverInfoLine[i].trim());
							}
							GameScreen.pendingScreen = null;
							try {
								String[] serverEntries = StringUtil.split(serverListData, ",");
								GameMidlet.labels = new String[serverEntries.length];
								GameMidlet.codes = new String[serverEntries.length];
								GameMidlet.shortValues = new short[serverEntries.length];
								GameMidlet.byteValues = new byte[serverEntries.length];
								GameMidlet.indexes = new int[serverEntries.length];
								int j = 0;
								while (j < serverEntries.length) {
									// Each entry needs at least four colon-separated parts, the
									// last two numeric: "a:b:12:3" stores short 12 and byte 3.
									// Fewer parts, or a byte outside -128..127, throws and lands
									// in the catch below.
									String[] parts = StringUtil.split(serverEntries[j].trim(), ":");
									GameMidlet.labels[j] = parts[0];
									GameMidlet.codes[j] = parts[1];
									GameMidlet.shortValues[j] = Short.parseShort(parts[2]);
									GameMidlet.byteValues[j] = Byte.parseByte(parts[3]);
									GameMidlet.indexes[j] = j;
									j++;
								}
								GameMidlet.loadTables();
								ResourceLoader.load();
								GameScreen.initialize();
								GameScreen.gameState.start();
								// The loop stops only after the whole list has been parsed and
								// loaded; any failure keeps it retrying.
								ServerConnector6.running = false;
							} catch (Exception e) {
								GameScreen.showError("Lỗi load danh sách server");
							}
						}
					} finally {
						if (socket != null) {
							try {
								socket.close2();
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
