import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader {
   public int rangeStart;
   public int rangeEnd;
   public int retryCount;
   public int totalBytes;
   public int lineCursor = 0;
   public int pageSize;
   public static boolean running;
   public static boolean serverReady;
   public static StringList serverList;
   public static boolean requestSent;

   public ServerListLoader() {
      this.rangeStart = 0;
      this.rangeEnd = 0;
   }

   public ServerListLoader(int start, int end) {
      this.rangeStart = start;
      this.rangeEnd = end;
   }

   public static void pollServerList() {
      String host = "203.0.113.10";
      int port = 8080;

      while(running) {
         try {
            if (!requestSent) {
               GameScreen.showTimedLogo();
            }

            // Every attempt, including the first, waits about 3.1 seconds; an interrupt here is
            // swallowed by the outer catch and the loop goes on.
            Thread.sleep(3120L);

            try {
               SocketClient connection = NetHelper.openConnection(host, port);
               String[] parts = null;

               try {
                  OutputStream output = connection.getOutputStream();
                  InputStream input = connection.getInputStream();
                  // The request is only sent once; later polls just read the reply.
                  if (!requestSent) {
                     NetHelper.writeLine(output, Protocol.handshake);
                     requestSent = true;
                  }

                  // "1" means the server list follows; anything else is followed by an error message.
                  serverReady = NetHelper.readLine(input).trim().equals("1");
                  if (!serverReady) {
                     GameScreen.showError(NetHelper.readLine(input));
                     // The finally block still closes the connection, and the next attempt waits
                     // out the sleep again.
                     continue;
                  }

                  String firstEntry = NetHelper.readLine(input);
                  // A non-numeric count throws into the outer catch, which shows the connection
                  // error.
                  int lineCount = Integer.parseInt(NetHelper.readLine(input));
                  StringBuffer lines = new StringBuffer();

                  for(int i = 0; i < lineCount; ++i) {
                     lines.append(NetHelper.readLine(input)).append("\n");
                  }

                  String lastEntry = NetHelper.readLine(input);
                  ListStore.entries.addElement(firstEntry);
                  ListStore.entries.addElement(lines.toString());
                  ListStore.entries.addElement(lastEntry);
                  // The reply order is fixed: first entry, count, that many lines, last entry,
                  // server spec, then the comma-separated list.
                  String serverSpec = NetHelper.readLine(input);
                  parts = NetHelper.split(NetHelper.readLine(input), ",");

                  for(int i = 0; i < parts.length; ++i) {
                     serverList.addElement(parts[i].trim());
                  }

                  GameScreen.pendingScreen = null;

                  try {
                     // Each server is described as "name:value:short:byte", separated by commas.
                     parts = NetHelper.split(serverSpec, ",");
                     GameMidlet.serverNames = new String[parts.length];
                     GameMidlet.serverHosts = new String[parts.length];
                     GameMidlet.serverPorts = new short[parts.length];
                     GameMidlet.serverFlags = new byte[parts.length];
                     GameMidlet.serverIds = new int[parts.length];

                     int index = 0;
                     while(index < parts.length) {
                        // A part with fewer than four fields or a bad number throws here, so the
                        // catch below reports it and polling continues.
                        String[] fields = NetHelper.split(parts[index].trim(), ":");
                        GameMidlet.serverNames[index] = fields[0];
                        GameMidlet.serverHosts[index] = fields[1];
                        GameMidlet.serverPorts[index] = Short.parseShort(fields[2]);
                        GameMidlet.serverFlags[index] = Byte.parseByte(fields[3]);
                        // The value stored is the index before the increment, so entry 0 gets 0,
                        // and the post-increment is what advances the loop.
                        GameMidlet.serverIds[index] = index++;
                     }

                     GameMidlet.applyServerList();
                     ResourceLoader.load();
                     GameScreen.initialize();
                     GameScreen.gameState.start();
                     // The loop stops only after the whole list has loaded; any failure above
                     // keeps it polling.
                     running = false;
                  } catch (Exception e) {
                     GameScreen.showError("Lỗi load danh sách server");
                  }
               } finally {
                  if (connection != null) {
                     try {
                        connection.close();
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

   static {
      serverList = new StringList();
   }
}
