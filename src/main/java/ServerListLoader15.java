import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader15 {
   public long lastUpdate = 0L;
   public long createdAt = System.currentTimeMillis();
   public EffectFrame[] frames;
   public ImagePart[] parts;
   public short[] sequence;
   public static boolean running;
   public static boolean responseOk;
   public static StringList addresses = new StringList();
   public static boolean handshakeSent;

   /**
    * Blocks the calling thread, retrying every 3120 ms while running is true. Only a fully parsed
    * response followed by successful setup clears running.
    */
   public static void refreshServerList() {
      while(running) {
         try {
            // The logo shows only until the first request is sent, because handshakeSent is set to true
            // once the command goes out.
            if (!handshakeSent) {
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
                  // The command is written on each new connection.
                  if (!responseOk) {
                     NetHelper.writeLine(out, Protocol.handshake);
                     handshakeSent = true;
                  }

                  responseOk = NetHelper.readLine(in).trim().equals("1");
                  if (!responseOk) {
                     GameScreen.showError(NetHelper.readLine(in));
                  } else {
                     String title = NetHelper.readLine(in);
                     // A non-numeric count throws NumberFormatException and is reported through
                     // the outer connection error.
                     int count = Integer.parseInt(NetHelper.readLine(in));
                     StringBuffer lines = new StringBuffer();

                     for(int i = 0; i < count; ++i) {
                        lines.append(NetHelper.readLine(in)).append("\n");
                     }

                     String footer = NetHelper.readLine(in);
                     // These entries replace those of earlier passes.
                     ListStore.entries.removeAllElements();
                     addresses.removeAllElements();
                     ListStore.entries.addElement(title);
                     ListStore.entries.addElement(lines.toString());
                     ListStore.entries.addElement(footer);
                     String serverTable = NetHelper.readLine(in);
                     String[] addressParts = NetHelper.split(NetHelper.readLine(in), ",");

                     for(int i = 0; i < addressParts.length; ++i) {
                        addresses.addElement(addressParts[i].trim());
                     }

                     GameScreen.pendingScreen = null;

                     try {
                        int index = 0;
                        String[] servers = NetHelper.split(serverTable, ",");
                        GameMidlet.serverNames = new String[servers.length];
                        GameMidlet.serverHosts = new String[servers.length];
                        GameMidlet.serverPorts = new short[servers.length];
                        GameMidlet.serverFlags = new byte[servers.length];
                        GameMidlet.serverIds = new int[servers.length];

                        // each part is colon-separated: name, address, port, id
                        for(int order = 0; index < servers.length; ++order) {
                           // Each part needs at least four colon fields. Fewer fields, a third
                           // value outside -32768..32767 or a fourth outside -128..127 throws into
                           // the catch below, leaving running true. For example, "a:b:1:2,c:d:3:4"
                           // yields two entries.
                           String[] fields = NetHelper.split(servers[index].trim(), ":");
                           GameMidlet.serverNames[index] = fields[0];
                           GameMidlet.serverHosts[index] = fields[1];
                           GameMidlet.serverPorts[index] = Short.parseShort(fields[2]);
                           GameMidlet.serverFlags[index] = Byte.parseByte(fields[3]);
                           // order and index advance together, so each entry stores its own
                           // position, here 0 and 1.
                           GameMidlet.serverIds[index] = order;
                           ++index;
                        }

                        GameMidlet.applyServerList();
                        ResourceLoader.load();
                        GameScreen.initialize();
                        GameScreen.loginScreen.start();
                        running = false;
                     } catch (Exception e) {
                        GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
                     }
                  }
               } finally {
                  if (conn != null) {
                     try {
                        // Close failures are ignored so they never replace an exception thrown by
                        // the body.
                        conn.close();
                     } catch (Exception ignored) {
                     }
                  }

               }
            } catch (Exception e) {
               e.printStackTrace();
               GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
            }
         } catch (Exception ignored) {
         }
      }

   }
}
