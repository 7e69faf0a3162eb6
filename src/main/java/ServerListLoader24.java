import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connects repeatedly to a fixed server until it gets a valid server list, then stores that list
 * in static fields and moves the game on to the login screen.
 */
public final class ServerListLoader24 {
  public static boolean running;
  public String serverHost;
  public int pendingCount;
  public String serverStatus;
  /**
   * Holds the trimmed entries of one comma-separated response line and is cleared before each
   * successful refill.
   */
  public static StringList addresses;
  public static boolean responseOk = false;
  public static boolean handshakeSent = false;

  static  {
    addresses = new StringList();
  }

  /**
   * Retries every 3120 ms while running is true; only a fully parsed server list sets running to
   * false and ends the loop.
   */
  public static void refreshServerList() {
    while(running) {
      try {
        if(!handshakeSent) {
          // The logo appears only until a handshake has been written once.
          GameScreen.showTimedLogo();
        }

        Thread.sleep(3120L);
        String host = "203.0.113.10";
        int port = 8080;

        try {
          SocketClient conn = NetHelper.openConnection(host, port);
          responseOk = false;

          try {
            OutputStream out = conn.getOutputStream();
            InputStream in = conn.getInputStream();
            // The handshake is sent on each new connection
            if(!responseOk) {
              NetHelper.writeLine(out, Protocol.handshake);
              handshakeSent = true;
            }

            // A status line of "1" means success; any other value is followed by an error line,
            // and continue retries after the finally block closes the connection.
            responseOk = NetHelper.readLine(in).trim().equals("1");
            if(!responseOk) {
              GameScreen.showError(NetHelper.readLine(in));
              continue;
            }

            String title = NetHelper.readLine(in);
            // The body has the line count sent here; with count 2 and lines "a" and "b", body
            // becomes "a\nb\n".
            int lineCount = Integer.parseInt(NetHelper.readLine(in));
            StringBuffer body = new StringBuffer();

            for(int j = 0; j < lineCount; j++) {
              body.append(NetHelper.readLine(in)).append("\n");
            }

            String footer = NetHelper.readLine(in);
            // Clearing first leaves exactly three entries: title, body and footer.
            ListStore.entries.removeAllElements();
            addresses.removeAllElements();
            ListStore.entries.addElement(title);
            ListStore.entries.addElement(body.toString());
            ListStore.entries.addElement(footer);
            // The server spec line comes before the address line, so these two reads must stay in
            // this order.
            String serverSpec = NetHelper.readLine(in);
            String[] addressParts = NetHelper.split(NetHelper.readLine(in), ",");

            for(int k = 0; k < addressParts.length; k++) {
              addresses.addElement(addressParts[k].trim());
            }

            GameScreen.pendingScreen = null;

            try {
              String[] serverEntries = NetHelper.split(serverSpec, ",");
              GameMidlet.serverNames = new String[serverEntries.length];
              GameMidlet.serverHosts = new String[serverEntries.length];
              GameMidlet.serverPorts = new short[serverEntries.length];
              GameMidlet.serverFlags = new byte[serverEntries.length];
              GameMidlet.serverIds = new int[serverEntries.length];

              // Each entry has the form name:host:port:type
              for(int i = 0; i < serverEntries.length; i++) {
                String[] parts = NetHelper.split(serverEntries[i].trim(), ":");
                GameMidlet.serverNames[i] = parts[0];
                GameMidlet.serverHosts[i] = parts[1];
                // A port above 32767 or a missing part throws, and the catch shows an error while
                // the loop keeps retrying.
                GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
                GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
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
          } finally {
            if(conn != null) {
              try {
                conn.close();
              } catch (Exception e) {
                ;
              }
            }

          }
        } catch (Exception e) {
          // Connection and read failures, including a non-numeric line count, end up here and the
          // loop retries.
          e.printStackTrace();
          GameScreen.showError("Không thể kết nối tới server");
          continue;
        }
      } catch (Exception e) {
        // Exceptions from the sleep are ignored and the loop continues.
        ;
      }
    }

  }

}
