/*
 * Fetches a server list over a line-based socket protocol, sleeping 3120 ms before each attempt
 * and retrying until one response is fully parsed. Each pass opens a connection, sends the
 * handshake, then reads a status line, a header, a counted body, a footer, a server table and an
 * address line. The header, body and footer go to ListStore.entries, the addresses to the shared
 * addresses list, and the server table into GameMidlet's parallel arrays before the game screens
 * start.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader10 {

   public int category;
   public String text;
   public int format;
   /**
    * The loop in loadServerList runs only while this is true; it is cleared once a server list has
    * been applied.
    */
   public static boolean running;
   public static boolean responseOk = false;
   /**
    * Rebuilt on each parsed response from the comma-separated address line, with each part
    * trimmed.
    */
   public static StringList addresses = new StringList();
   public static boolean handshakeSent;

   public static void loadServerList() {
      while (running) {
         try {
            if (!handshakeSent) {
               GameScreen.showTimedLogo();
            }

            Thread.sleep(3120L);
            String host = "203.0.113.10";
            int port = 8080;

            try {
               SocketClient conn = NetHelper.openConnection(host, port);
               handshakeSent = false;

               try {
                  OutputStream os = conn.getOutputStream();
                  InputStream is = conn.getInputStream();
                  if (!handshakeSent) {
                     NetHelper.writeLine(os, Protocol.handshake);
                     // The handshake is sent on each connection; the flag stays set at the next
                     // pass's start, so retries skip the timed logo.
                     handshakeSent = true;
                  }

                  // A first line of "1" means success; anything else is followed by an error
                  // message line, which is shown before continue. The continue still runs the
                  // finally block that closes the connection, and then the loop tries again.
                  responseOk = NetHelper.readLine(is).trim().equals("1");
                  if (!responseOk) {
                     GameScreen.showError(NetHelper.readLine(is));
                     continue;
                  }

                  String header = NetHelper.readLine(is);
                  // A non-numeric count throws NumberFormatException, which the outer handler
                  // reports as a connection error.
                  int lineCount = Integer.parseInt(NetHelper.readLine(is));
                  StringBuffer sb = new StringBuffer();

                  for (int i = 0; i < lineCount; i++) {
                     // Each line gets a trailing newline, so a count of 2 with lines a and b gives
                     // "a\nb\n"; a count of 0 gives an empty string.
                     sb.append(NetHelper.readLine(is)).append("\n");
                  }

                  String footer = NetHelper.readLine(is);
                  // Clearing before refilling keeps header, body and footer at positions 0, 1 and
                  // 2.
                  ListStore.entries.removeAllElements();
                  addresses.removeAllElements();
                  ListStore.entries.addElement(header);
                  ListStore.entries.addElement(sb.toString());
                  ListStore.entries.addElement(footer);
                  String serverTable = NetHelper.readLine(is);
                  String addressLine = NetHelper.readLine(is);
                  String[] addressParts = NetHelper.split(addressLine, ",");

                  for (int i = 0; i < addressParts.length; i++) {
                     addresses.addElement(addressParts[i].trim());
                  }

                  GameScreen.pendingScreen = null;

                  try {
                     String[] servers = NetHelper.split(serverTable, ",");
                     GameMidlet.serverNames = new String[servers.length];
                     GameMidlet.serverHosts = new String[servers.length];
                     GameMidlet.serverPorts = new short[servers.length];
                     GameMidlet.serverFlags = new byte[servers.length];
                     GameMidlet.serverIds = new int[servers.length];

                     // each entry is colon-separated: two strings, a short and a byte
                     int index = 0;
                     while (index < servers.length) {
                        // An entry with fewer than four parts, or with a part that does not parse
                        // as a number, throws and is reported by the catch below.
                        String[] parts = NetHelper.split(servers[index].trim(), ":");
                        GameMidlet.serverNames[index] = parts[0];
                        GameMidlet.serverHosts[index] = parts[1];
                        GameMidlet.serverPorts[index] = Short.parseShort(parts[2]);
                        GameMidlet.serverFlags[index] = Byte.parseByte(parts[3]);
                        // The left index is taken before index++ runs, so each id equals its
                        // position: three entries get ids 0, 1 and 2.
                        GameMidlet.serverIds[index] = index++;
                     }

                     GameMidlet.applyServerList();
                     ResourceLoader.load();
                     GameScreen.initialize();
                     GameScreen.loginScreen.start();
                     // Reached only after every step above succeeds, so any failure leaves running
                     // set and the loop retries.
                     running = false;
                  } catch (Exception e) {
                     GameScreen.showError("Lỗi load danh sách server");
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
               GameScreen.showError("Không thể kết nối tới server");
            }
         } catch (Exception e) {
            // Exceptions caught here, such as an interrupted sleep, are dropped, and the loop
            // tries again while running holds.
            ;
         }
      }

   }

}
