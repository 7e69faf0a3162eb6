import java.io.InputStream;
import java.io.OutputStream;

public class ServerLoader {
	public static boolean running;
	public static boolean responseOk;
	public static StringList addresses = new StringList();
	public static boolean handshakeSent;

	public static void connectLoop() {
		while (running) { 
			try {
				if (!handshakeSent) GameScreen.showTimedLogo();
				Thread.sleep(3120L);
				// KHỞI TẠO KẾT NỐI MỚI MỖI LẦN VÒNG LẶP CHẠY
				String ip = "203.0.113.10";
				int port = 8080;
				try {
					SocketClient socket = NetHelper.openConnection(ip, port);
					responseOk = false;
					try {
						OutputStream os = socket.getOutputStream();
						InputStream is = socket.getInputStream();

						// Chỉ gửi Header nếu chưa nhận được trạng thái thành công
						if (!responseOk) {
							NetHelper.writeLine(os, Protocol.handshake);
							handshakeSent = true;
						}

						// Đọc trạng thái từ Server
						String status = NetHelper.readLine(is).trim();
						// responseOk starts false on each connection, so each one sends the header.
						responseOk = status.equals("1");

						if (!responseOk) {
							// Server gửi kèm thông báo lỗi
							GameScreen.showError(NetHelper.readLine(is));
						} else {
							// Đọc thông báo kèm theo: dòng đầu, số dòng nội dung, nội dung, dòng cuối
							String title = NetHelper.readLine(is);
							// A non-numeric count throws to the outer catch, which reports a
							// connection error; a negative count reads no content lines.
							int lineCount = Integer.parseInt(NetHelper.readLine(is));
							StringBuffer lines = new StringBuffer();
							for (int i = 0; i < lineCount; i++) {
								lines.append(NetHelper.readLine(is)).append("\n");
							}
							String footer = NetHelper.readLine(is);
							ListStore.entries.removeAllElements();
							addresses.removeAllElements();
							ListStore.entries.addElement(title);
							ListStore.entries.addElement(lines.toString());
							ListStore.entries.addElement(footer);
							String serverTable = NetHelper.readLine(is);

							// Đọc danh sách Server
							String[] parts = NetHelper.split(NetHelper.readLine(is), ",");
							for (int i = 0; i < parts.length; i++) {
								addresses.addElement(parts[i].trim());
							}
							GameScreen.pendingScreen = null;

							try {
								// Thiết lập mảng thông tin server từ chuỗi dạng "tên:host:port:flag,..."
								String[] servers = NetHelper.split(serverTable, ",");
								GameMidlet.serverNames = new String[servers.length];
								GameMidlet.serverHosts = new String[servers.length];
								GameMidlet.serverPorts = new short[servers.length];
								GameMidlet.serverFlags = new byte[servers.length];
								GameMidlet.serverIds = new int[servers.length];

								for (int i = 0; i < servers.length; i++) {
									// Each entry needs at least four ':' fields, a port within
									// short range (up to 32767) and a flag within -128..127;
									// otherwise the exception lands in the catch below.
									String[] fields = NetHelper.split(servers[i].trim(), ":");
									GameMidlet.serverNames[i] = fields[0];
									GameMidlet.serverHosts[i] = fields[1];
									GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
									GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
									GameMidlet.serverIds[i] = i;
								}
								GameMidlet.applyServerList();
								ResourceLoader.load();
								GameScreen.initialize();
								GameScreen.loginScreen.start();
								// Only a fully loaded server list stops the loop; any earlier
								// failure falls through and the next pass reconnects.
								running = false;
							} catch (Exception e) {
								GameScreen.showError("Lỗi load danh sách server");
							}
						}
					} finally {
						// Close errors are swallowed so they cannot replace the outcome of the
						// load.
						if (socket != null) try { socket.close(); } catch (Exception e) {}
					}
				} catch (Exception e) {
					e.printStackTrace();
					GameScreen.showError("Không thể kết nối tới server");
				}
			} catch (Exception e) {}
		}
	}
}
