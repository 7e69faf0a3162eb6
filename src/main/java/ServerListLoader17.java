/*
 * Connects repeatedly to a fixed host and waits about 3.1 seconds before each attempt, until the
 * server replies with a ready status. On success it puts three text blocks into ListStore.entries
 * and a comma-separated address list into addresses. It also parses a name:host:port:flag table
 * into parallel GameMidlet arrays and then starts game setup. The static flags are shared state:
 * running keeps the loop alive, handshakeSent stops the logo from reappearing, and responseOk
 * holds the last status.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader17 {
  public static boolean responseOk;
  public static boolean handshakeSent;
  /**
   * Rebuilt from the server reply on every successful response.
   */
  public static StringList addresses = new StringList();
  public static boolean running;
  public byte pendingByteAlt;
  public byte pendingByte;
  public int pendingCount;

  /*
   * Vòng lặp chính nhận dữ liệu từ server:
   * 1. Gửi handshake nếu server chưa sẵn sàng
   * 2. Đọc trạng thái server ("1" là sẵn sàng)
   * 3. Nếu sẵn sàng: đọc banner, danh sách server và bảng key,
   *    khởi tạo game rồi dừng vòng lặp
   */
  public static void runLoop() {
    // In the shown code, running is cleared only after setup succeeds, so any failure leads to
    // another pass.
    while (running) {
      try {
        if (!handshakeSent) {
          GameScreen.showTimedLogo();
        }
        // The delay also runs before the first attempt.
        Thread.sleep(3120L);
        String host = "203.0.113.10";
        int port = 8080;
        try {
          SocketClient socket = NetHelper.openConnection(host,
              port);
          // Because this resets responseOk on every connection, the check below always sends the
          // handshake.
          responseOk = false;
          try {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            // The handshake is sent only while the server is not yet ready. handshakeSent then stops
            // the logo from being shown again on later passes.
            if (!responseOk) {
              NetHelper.writeLine(out, Protocol.handshake);
              handshakeSent = true;
            }
            String status = NetHelper.readLine(in).trim();
            // Any other trimmed status, such as "0", makes the loop read one error line and retry.
            responseOk = status.equals("1");
            if (!responseOk) {
              String errorMsg = NetHelper.readLine(in);
              GameScreen.showError(errorMsg);
            } else {
              String info = NetHelper
                  .readLine(in);
              // A non-numeric count throws and lands in the outer handler, which shows the
              // connection error. Two lines "a" and "b" become "a\nb\n".
              int lineCount = Integer.parseInt(NetHelper
                  .readLine(in));
              StringBuffer linesBuf = new StringBuffer();
              for (int i = 0; i < lineCount; i++) {
                linesBuf.append(NetHelper.readLine(in))
                    .append("\n");
              }
              String footer = NetHelper.readLine(in);
              // Both lists are cleared before refilling, so repeated passes do not pile up
              // entries.
              ListStore.entries.removeAllElements();
              addresses.removeAllElements();
              ListStore.entries.addElement(info);
              ListStore.entries.addElement(linesBuf.toString());
              ListStore.entries.addElement(footer);
              // Read order matters: the server table line comes before the address line.
              String serverTable = NetHelper.readLine(in);
              String[] serverList = NetHelper
                  .split(NetHelper
                      .readLine(in), ",");
              for (int i = 0; i < serverList.length; i++) {
                addresses
                    .addElement(serverList[i]
                        .trim());
              }
              GameScreen.pendingScreen = null;
              try {
                String[] servers = NetHelper.split(serverTable,
                    ",");
                GameMidlet.serverNames = new String[servers.length];
                GameMidlet.serverHosts = new String[servers.length];
                GameMidlet.serverPorts = new short[servers.length];
                GameMidlet.serverFlags = new byte[servers.length];
                GameMidlet.serverIds = new int[servers.length];
                for (int i = 0; i < servers.length; i++) {
                  // Each entry needs at least four parts. For example, "A:h:5000:1" gives name A,
                  // host h, port 5000 and flag 1. Missing parts or out-of-range numbers throw,
                  // leaving the arrays partly filled, and the loop keeps running.
                  String[] parts = NetHelper.split(
                      servers[i].trim(), ":");
                  GameMidlet.serverNames[i] = parts[0];
                  GameMidlet.serverHosts[i] = parts[1];
                  GameMidlet.serverPorts[i] = Short
                      .parseShort(parts[2]);
                  GameMidlet.serverFlags[i] = Byte
                      .parseByte(parts[3]);
                  // Ids are simply table positions.
                  GameMidlet.serverIds[i] = i;
                }
                // This setup order must finish without an exception before running is cleared.
                GameMidlet.applyServerList();
                ResourceLoader.load();
                GameScreen.initialize();
                GameScreen.loginScreen.start();
                running = false;
              } catch (Exception error) {
                GameScreen.showError("Lỗi load danh sách server");
              }
            }
          } finally {
            // The socket is closed on every path, including parse errors.
            if (socket != null) {
              try {
                socket.close();
              } catch (Exception ignore) {
              }
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          GameScreen.showError("Không thể kết nối tới server");
        }
      } catch (Exception ignore) {
      }
    }
  }
}
