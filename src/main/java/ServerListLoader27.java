/*
 * Fetches the game's server list by connecting repeatedly to one fixed host and port until a reply
 * is fully processed. Each attempt waits, opens a socket, sends the handshake and reads a status
 * line. On "1" it reads a line-based reply into ListStore.entries, addresses and the GameMidlet
 * server arrays, then starts the login screen. Any failure shows an error and the loop tries
 * again. The static flags carry state between attempts and to other classes.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader27 {
  public int reserved1;
  public int reserved2;
  public int reserved3;
  public int reserved4;
  public int reserved5;
  public int reserved6;
  public int reserved7;
  public int reserved8;
  public int reserved9;
  public int reserved10;
  public int reserved11;
  public int reserved12;
  public int reserved13;
  /**
   * Loop condition for runConnectLoop; it must be true before the call or the method returns at
   * once, and a fully processed reply clears it.
   */
  public static boolean running;
  public static boolean responseOk;
  public static StringList addresses = new StringList();
  /**
   * Once set, later attempts skip the timed logo.
   */
  public static boolean handshakeSent;

  public static void runConnectLoop() {
    while (running) {
      try {
    	if (!handshakeSent) {
    		GameScreen.showTimedLogo();
    	}
        // Each attempt, including the first, waits 3120 ms, which also spaces out retries after
        // errors.
        Thread.sleep(3120);
        String host = "203.0.113.10";
        int port = 8080;

        try {
          SocketClient socket = NetHelper.openConnection(host, port);
          responseOk = false;
          try {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            // Each new connection starts with the handshake.
            if (!responseOk) {
              NetHelper.writeLine(out, Protocol.handshake);
              handshakeSent = true;
            }

            // Replies are read strictly line by line, so every readLine below must follow the
            // server's line order or later fields get misread.
            responseOk = NetHelper.readLine(in).trim().equals("1");
            if (!responseOk) {
              GameScreen.showError(NetHelper.readLine(in));
            } else {
              String info = NetHelper.readLine(in);
              int count = Integer.parseInt(NetHelper.readLine(in));
              StringBuffer buffer = new StringBuffer();
              // Joins the count lines with a trailing newline each; with count 2 and lines "a" and
              // "b" the buffer holds "a\nb\n".
              for (int k = 0; k < count; ++k) {
                buffer.append(NetHelper.readLine(in)).append("\n");
              }

              String last = NetHelper.readLine(in);
              // Both lists are cleared only after the whole block has been read, so a read failure
              // above leaves the previous contents in place.
              ListStore.entries.removeAllElements();
              addresses.removeAllElements();
              ListStore.entries.addElement(info);
              ListStore.entries.addElement(buffer.toString());
              ListStore.entries.addElement(last);
              String serverTable = NetHelper.readLine(in);
              String[] parts = NetHelper.split(NetHelper.readLine(in), ",");
              for (int m = 0; m < parts.length; ++m) {
                addresses.addElement(parts[m].trim());
              }

              GameScreen.pendingScreen = null;
              try {
                String[] servers = NetHelper.split(serverTable, ",");
                GameMidlet.serverNames = new String[servers.length];
                GameMidlet.serverHosts = new String[servers.length];
                GameMidlet.serverPorts = new short[servers.length];
                GameMidlet.serverFlags = new byte[servers.length];
                GameMidlet.serverIds = new int[servers.length];
                int j = 0;
                // each record has the form name:value:short:byte
                while (j < servers.length) {
                  String[] fields = NetHelper.split(servers[j].trim(), ":");
                  GameMidlet.serverNames[j] = fields[0];
                  GameMidlet.serverHosts[j] = fields[1];
                  GameMidlet.serverPorts[j] = Short.parseShort(fields[2]);
                  GameMidlet.serverFlags[j] = Byte.parseByte(fields[3]);
                  // The index is taken before j++ runs, so with j = 0 this stores serverIds[0] = 0
                  // and then moves j to 1.
                  GameMidlet.serverIds[j] = j++;
                }
                GameMidlet.applyServerList();
                ResourceLoader.load();
                GameScreen.initialize();
                GameScreen.loginScreen.start();
                // Stops the loop only after setup succeeds; any exception in this block skips this
                // line, so another attempt follows.
                running = false;
              } catch (Exception e) {
                GameScreen.showError("Lỗi load danh sách server");
              }
            }
          } finally {
            // Closing in finally releases the socket even when reading or parsing throws; close
            // errors are ignored.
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
