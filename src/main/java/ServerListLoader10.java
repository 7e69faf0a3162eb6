import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader10 {

   public int retryCount;
   public String host;
   public int port;
   public static boolean running;
   public static boolean ready = false;
   public static StringList serverList = new StringList();
   public static boolean requestSent;

   public static void loadServerList() {
      while (running) {
         try {
            if (!requestSent) {
               GameCanvas.showTimedLogo();
            }

            Thread.sleep(3120L);
            String host = "203.0.113.10";
            int port = 8080;

            try {
               NetConnection conn = NetUtil.openConnection(host, port);

               try {
                  OutputStream os = conn.getOutputStream();
                  InputStream is = conn.getInputStream();
                  if (!requestSent) {
                     NetUtil.writeLine(os, Protocol.HANDSHAKE);
                     // The handshake is sent only on the first connection; retries reconnect and
                     // read the reply without sending it again.
                     requestSent = true;
                  }

                  // The reply opens with "1" for success; any other value is followed by one line
                  // of error text.
                  ready = NetUtil.readLine(is).trim().equals("1");
                  if (!ready) {
                     GameCanvas.showError(NetUtil.readLine(is));
                     // The finally block still closes the connection before the loop sleeps and
                     // retries.
                     continue;
                  }

                  String header = NetUtil.readLine(is);
                  int len = Integer.parseInt(NetUtil.readLine(is));
                  StringBuffer sb = new StringBuffer();

                  for (int i = 0; i < len; i++) {
                     sb.append(NetUtil.readLine(is)).append("\n");
                  }

                  String footer = NetUtil.readLine(is);
                  Notices.entries.addElement(header);
                  Notices.entries.addElement(sb.toString());
                  Notices.entries.addElement(footer);
                  String serverInfo = NetUtil.readLine(is);
                  String listLine = NetUtil.readLine(is);
                  String[] listEntries = StringUtil.split(listLine, ",");

                  for (int i = 0; i < listEntries.length; i++) {
                     serverList.addElement(listEntries[i].trim());
                  }

                  GameCanvas.pendingScreen = null;

                  try {
                     String[] servers = StringUtil.split(serverInfo, ",");
                     GameMidlet.keys = new String[servers.length];
                     GameMidlet.values = new String[servers.length];
                     GameMidlet.shortValues = new short[servers.length];
                     GameMidlet.byteValues = new byte[servers.length];
                     GameMidlet.intValues = new int[servers.length];

                     // each entry is colon-separated: two strings, a short and a byte
                     int index = 0;
                     while (index < servers.length) {
                        String[] parts = StringUtil.split(servers[index].trim(), ":");
                        GameMidlet.keys[index] = parts[0];
                        GameMidlet.values[index] = parts[1];
                        GameMidlet.shortValues[index] = Short.parseShort(parts[2]);
                        GameMidlet.byteValues[index] = Byte.parseByte(parts[3]);
                        // Postfix increment stores the old index before advancing, so intValues[i]
                        // equals i; this is also the only place the loop advances.
                        GameMidlet.intValues[index] = index++;
                     }

                     GameMidlet.initTables();
                     GameData.load();
                     GameCanvas.initialize();
                     GameCanvas.gameState.start();
                     // The loop stops only after every table and the game state have initialised;
                     // a parse error leaves running set, so the whole fetch repeats.
                     running = false;
                  } catch (Exception e) {
                     GameCanvas.showError("Lỗi load danh sách server");
                  }
               } finally {
                  if (conn != null) {
                     try {
                        conn.close();
                     } catch (Exception e) {
                        ;
                     }
                  }

               }
            } catch (Exception e) {
               e.printStackTrace();
               GameCanvas.showError("Không thể kết nối tới server");
            }
         } catch (Exception e) {
            // This also absorbs an interrupt during the sleep, so the retry loop keeps going.
            ;
         }
      }

   }

}
