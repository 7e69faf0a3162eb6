import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tải danh sách server từ máy chủ.
 *
 * Kết nối đến máy chủ, gửi lệnh yêu cầu danh sách server (một lần)
 * và lưu kết quả vào các mảng tĩnh.
 */
public final class ServerLoader6 {
    public short first;
    public short second;
    public short third;
    public short fourth;

    /** Danh sách server nhận từ máy chủ */
    public static StringList addresses = new StringList();
    /** Cờ kiểm soát vòng lặp kết nối */
    public static boolean running = false;
    /** Máy chủ trả về trạng thái "1" */
    public static boolean responseOk = false;
    /** Cờ đã gửi lệnh lấy danh sách server lần đầu chưa */
    public static boolean handshakeSent = false;

    public ServerLoader6(short first, short second, short third, short fourth) { this.first=first; this.second=second; this.third=third; this.fourth=fourth; }

    /**
     * Lặp cho đến khi tải xong danh sách server: mỗi lần chờ 3.12 giây,
     * kết nối máy chủ, đọc trạng thái rồi đọc thông báo và danh sách server.
     */
    public static void run() {
        while (running) {
            try {
                // The loading screen is shown only until the request has been sent.
                if (!handshakeSent) GameScreen.showTimedLogo();
                // The wait comes before every attempt, including the first.
                Thread.sleep(3120);

                String host = "203.0.113.10";
                int port = 8080;

                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    handshakeSent = false;
                    OutputStream dos = null;

                    try {
                        OutputStream out = socket.getOutputStream();
                        InputStream in = socket.getInputStream();
                        // The request goes out on each new connection.
                        if (!handshakeSent) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            handshakeSent = true;
                        }

                        String status = NetHelper.readLine(in).trim();
                        responseOk = status.equals("1");
                        if (responseOk) {
                            // Thông báo: dòng đầu, số dòng nội dung, các dòng nội dung, dòng cuối
                            String header = NetHelper.readLine(in);
                            // If this count is not a number, the exception reaches the outer
                            // handler and the connection-failed message is shown.
                            int blockCount = Integer.parseInt(NetHelper.readLine(in));
                            StringBuffer lines = new StringBuffer();
                            for (int i = 0; i < blockCount; i++) {
                                lines.append(NetHelper.readLine(in))
                                        .append("\n");
                            }
                            String footer = NetHelper.readLine(in);
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(header);
                            ListStore.entries.addElement(lines.toString());
                            ListStore.entries.addElement(footer);

                            // This line is read here to keep to the stream order, but it is parsed
                            // only after the client list.
                            String serverTable = NetHelper.readLine(in);

                            String addressLine = NetHelper.readLine(in);
                            String[] addressParts = NetHelper.split(addressLine, ",");
                            for (int i = 0; i < addressParts.length; i++) {
                                addresses.addElement(addressParts[i].trim());
                            }

                            GameScreen.pendingScreen = null;
                            try {
                                // Mỗi mục có dạng "a:b:số short:số byte", cách nhau bởi dấu phẩy
                                String[] servers = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];

                                for (int i = 0; i < servers.length; i++) {
                                    // For example, "x:y:8080:0" gives name x, address y, port 8080
                                    // and flag 0. A port above 32767, or an entry with fewer than
                                    // four fields, throws here and is caught below.
                                    String[] fields = NetHelper.split(servers[i].trim(), ":");
                                    GameMidlet.serverNames[i] = fields[0];
                                    GameMidlet.serverHosts[i] = fields[1];
                                    GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                                    // The id is the entry's position in the received list.
                                    GameMidlet.serverIds[i] = i;
                                }

                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();


                                // This is the only place the loop stops, so any failure above
                                // makes the loop retry after the next delay.
                                running = false;
                            } catch (Exception ex) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        } else {
                            String error = NetHelper.readLine(in);
                            GameScreen.showError(error);
                        }

                    } finally {
                        if (socket != null) {
                            try { socket.close(); } catch (Exception ignore) {}
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception ee) {
                // bỏ qua
            }
        }
    }
}
