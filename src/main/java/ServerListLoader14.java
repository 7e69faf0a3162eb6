import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tải danh sách server từ host về.
 */
public final class ServerListLoader14 {

    public int startIndex;
    public int endIndex;
    public byte retryCount;
    public byte status = 0;
    public short useSegments = -1;
    /**
     * The loader loop runs only while this is true, so it must be set before the loop is called.
     */
    public static boolean running = false; // Có đang trong quá trình load server list ?.
    public static boolean responseOk = false;   // Đã connect tới server hay chưa ?.
    public static StringList addresses = new StringList();
    public static boolean handshakeSent = false; // Cấu hình có đã được gửi hay không ?.

    public ServerListLoader14(int segmentStart, int segmentEnd) {
        startIndex = segmentStart;
        endIndex = segmentEnd;
    }

    public ServerListLoader14(int segmentStart, int segmentEnd, int retries) {
        startIndex = segmentStart;
        endIndex = segmentEnd;
        // The value is truncated to a byte, so 200 becomes -56.
        retryCount = (byte) retries;
        
    }

    public ServerListLoader14() {
    }

    // Lặp kết nối tới host để tải danh sách server cho tới khi load xong.
    public static void loadServerList() {
        // Trong khi vẫn đang load server list.
        while (running) { 
            // Any exception here, including an interrupt during the sleep, is swallowed and the
            // loop tries again while running is still true.
            try {
                if (!handshakeSent) {  // Nếu cấu hình chưa được gửi.
                    GameScreen.showTimedLogo(); // Show logo.
                }
                // The wait also runs before the first attempt, so every attempt starts 3120 ms
                // after the previous one.
                Thread.sleep(3120); // sleep 3,12s
                String host = "203.0.113.10"; // Host danh sách server.
                int port = 8080; // Port danh sách server.

                try {
                    // Mở kết nối.
                    SocketClient socket = NetHelper.openConnection(host, port);
                    handshakeSent = false;
                    try {
                        // Mở luồng truyền / nhận dữ liệu.
                        OutputStream outputStream = socket.getOutputStream(); // Stream để ghi dữ liệu (request).
                        InputStream inputStream = socket.getInputStream(); // Stream để đọc dữ liệu (reponse).
                        if (!handshakeSent) {  // Nếu cấu hình chưa được gửi.
                            // Gửi cấu hình.
                            NetHelper.writeLine(outputStream, Protocol.handshake);
                            // Set once the handshake is written, so later attempts skip the logo,
                            // even if this attempt then fails.
                            handshakeSent = true; // Đánh dấu đã gửi cấu hình.
                        }
                        // Đọc dữ liệu trả về, xem đã kết nối thành công chưa.
                        responseOk = NetHelper.readLine(inputStream).trim().equals("1");
                        // When the first line is not "1", the next line is the error text to show.
                        if (!responseOk) {
                            // Kết nối thất bại.
                            GameScreen.showError(NetHelper.readLine(inputStream));
                        } else {
                            // Đọc title.
                            String title = NetHelper.readLine(inputStream);
                            // Đọc số dòng lines.
                            int lineCount = Integer.parseInt(NetHelper.readLine(inputStream));
                            StringBuffer lines = new StringBuffer();
                            // Đọc từng dòng lines.
                            for (int i1 = 0; i1 < lineCount; i1++) {
                                // Each line ends with "\n", so the result ends with a newline; a
                                // count of 0 gives an empty string.
                                lines.append(NetHelper.readLine(inputStream)).append("\n");
                            }
                            // Together with title and lines, this adds three entries to
                            // ListStore.entries on every accepted attempt.
                            String last = NetHelper.readLine(inputStream); // Đọc dòng mô tả.
                            // Lưu các đối tượng title, lines, last vào entries.
                            ListStore.entries.removeAllElements();
                            ServerListLoader14.addresses.removeAllElements();
                            ListStore.entries.addElement(title);
                            ListStore.entries.addElement(lines.toString());
                            ListStore.entries.addElement(last);
                            // Đọc danh sách server.
                            String serverList = NetHelper.readLine(inputStream);
                            // Đọc danh sách kế tiếp.
                            String addressLine = NetHelper.readLine(inputStream);
                            // Tách danh sách theo dấu ",".
                            String[] addressParts = NetHelper.split(addressLine, ",");
                            // Lưu các phần tử vào addresses.
                            for (int i1 = 0; i1 < addressParts.length; i1++) {
                                // This fills the static list; the local addresses string above
                                // shadows it. It is cleared on every accepted attempt, so entries
                                // from an earlier failed parse do not stay in the list.
                                ServerListLoader14.addresses.addElement(addressParts[i1].trim());
                            }
                            GameScreen.pendingScreen = null; // Xoá lỗi.
                            try {
                                // Load thông tin server.
                                String[] servers = NetHelper.split(serverList, ",");
                                // Mảng tên các server.
                                GameMidlet.serverNames = new String[servers.length];
                                // Mảng IP các server.
                                GameMidlet.serverHosts = new String[servers.length];
                                // Mảng giá trị short.
                                GameMidlet.serverPorts = new short[servers.length];
                                // Mảng giá trị byte.
                                GameMidlet.serverFlags = new byte[servers.length];
                                // Mảng id server.
                                GameMidlet.serverIds = new int[servers.length];
                                // Duyệt từng server có trong servers.
                                for (int i1 = 0; i1 < servers.length; i1++) {
                                    // Tách từng field của server, bằng dấu ":".
                                    String[] fields = NetHelper.split(servers[i1].trim(), ":");
                                    GameMidlet.serverNames[i1] = fields[0]; // server name.
                                    GameMidlet.serverHosts[i1] = fields[1]; // server IP.
                                    GameMidlet.serverPorts[i1] = Short.parseShort(fields[2]); // giá trị short.
                                    GameMidlet.serverFlags[i1] = Byte.parseByte(fields[3]); // giá trị byte.
                                    GameMidlet.serverIds[i1] = i1; // server ID.
                                }
                                GameMidlet.applyServerList(); // Load config server.
                                // Nạp dữ liệu.
                                ResourceLoader.load();
                                // Khởi tạo nội dung chính, bắt đầu trạng thái game.
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // This is the only place the retry loop is ended; every failure
                                // path leaves running true.
                                running = false; // Load xong.
                            } catch (Exception e) {
                                // The GameMidlet arrays may be left partly filled here, and the
                                // loop retries.
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally { // Đảm bảo tài nguyên được giải phóng.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception ex2) {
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
