import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader24 {
  public static boolean running;
  public String serverHost;
  public int pendingCount;
  public String serverStatus;
  public static ElementList serverList;
  public static boolean configReady = false;
  public static boolean sent = false;

  static  {
    serverList = new ElementList();
  }

  public static void refreshServerList() {
    while(running) {
      try {
        // The logo shows only until the first handshake has been written.
        if(!sent) {
          GameCanvas.showTimedLogo();
        }

        Thread.sleep(3120L);
        String host = "203.0.113.10";
        int port = 8080;

        try {
          NetConnection conn = NetUtil.openConnection(host, port);
          Object unused = null;

          try {
            OutputStream out = conn.getOutputStream();
            InputStream in = conn.getInputStream();
            // The handshake is repeated until the server has answered "1"
            if(!configReady) {
              NetUtil.writeLine(out, ClientConfig.handshake);
              sent = true;
            }

            configReady = NetUtil.readLine(in).trim().equals("1");
            if(!configReady) {
              GameCanvas.showError(NetUtil.readLine(in));
              // Jumps to the next pass after the finally block closes the connection, so the
              // handshake is sent again on a new connection.
              continue;
            }

            String title = NetUtil.readLine(in);
            int lineCount = Integer.parseInt(NetUtil.readLine(in));
            StringBuffer body = new StringBuffer();

            for(int j = 0; j < lineCount; j++) {
              body.append(NetUtil.readLine(in)).append("\n");
            }

            String footer = NetUtil.readLine(in);
            MessageStore.entries.addElement(title);
            MessageStore.entries.addElement(body.toString());
            MessageStore.entries.addElement(footer);
            String serverSpec = NetUtil.readLine(in);
            String[] addresses = StringUtil.split(NetUtil.readLine(in), ",");

            for(int k = 0; k < addresses.length; k++) {
              serverList.addElement(addresses[k].trim());
            }

            GameCanvas.pendingScreen = null;

            try {
              String[] serverEntries = StringUtil.split(serverSpec, ",");
              // These five arrays are parallel: index i describes the same server in each.
              GameMidlet.names = new String[serverEntries.length];
              GameMidlet.hosts = new String[serverEntries.length];
              GameMidlet.ports = new short[serverEntries.length];
              GameMidlet.types = new byte[serverEntries.length];
              GameMidlet.indexes = new int[serverEntries.length];

              // Each entry has the form name:host:port:type
              for(int i = 0; i < serverEntries.length; i++) {
                String[] parts = StringUtil.split(serverEntries[i].trim(), ":");
                GameMidlet.names[i] = parts[0];
                GameMidlet.hosts[i] = parts[1];
                // Ports are parsed as signed shorts, so a value above 32767, such as 40000, throws
                // and is reported by the catch below.
                GameMidlet.ports[i] = Short.parseShort(parts[2]);
                GameMidlet.types[i] = Byte.parseByte(parts[3]);
                GameMidlet.indexes[i] = i;
              }

              // The server arrays must be filled before this call and the start-up calls that
              // follow.
              GameMidlet.applyServers();
              ResourceLoader.loadResources();
              GameCanvas.initialize();
              GameCanvas.gameState.start();
              // Only a fully parsed server list ends the loop; any failure above leaves running
              // true and the whole fetch is retried.
              running = false;
            } catch (Exception e) {
              GameCanvas.showError("Lỗi load danh sách server");
            }
          } finally {
            if(conn != null) {
              try {
                conn.close2();
              } catch (Exception e) {
                ;
              }
            }

          }
        } catch (Exception e) {
          e.printStackTrace();
          GameCanvas.showError("Không thể kết nối tới server");
          continue;
        }
      } catch (Exception e) {
        ;
      }
    }

  }

}
