/*
 * Connects to a fixed server, reads a line-based reply and loads it into shared static state, then
 * starts the login screen. connectAndLoad loops while running is true and waits about three
 * seconds before each attempt. running turns false only after the server table parses and the
 * loader and screen setup calls return. Any failure shows an error and the loop tries again.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerConnector8 {

   public String label;
   public byte   type;
   /**
    * Must be true before connectAndLoad is called, or its loop never runs; only a full load clears
    * it.
    */
   public static boolean running;
   public static boolean responseOk;
   public static StringList addresses = new StringList();
   /**
    * Once set, the timed logo is no longer shown before later attempts.
    */
   public static boolean  handshakeSent;


   public ServerConnector8(String label, byte type) {
      this.label = label;
      this.type  = type;
   }

   /**
    * Retries until a full load succeeds; each failed attempt leaves running true and the loop
    * runs again.
    */
   public static void connectAndLoad() {
      while (running)
         try {
            if (!handshakeSent)
               GameScreen.showTimedLogo();
            // An InterruptedException from this sleep reaches the outermost handler, which
            // swallows it, and the loop runs again.
            Thread.sleep(3120L);
            String host="203.0.113.10";
            int port = 8080;

            try {
               SocketClient socket = NetHelper.openConnection(host, port);
               responseOk = false;
               try {
                  OutputStream out = socket.getOutputStream();
                  InputStream  in  = socket.getInputStream();
                  if (!responseOk) {
                     NetHelper.writeLine(out, Protocol.handshake);
                     handshakeSent = true;
                  }

                  // Any status other than "1" after trimming means the server refused; the next
                  // line is its message, and continue still closes the socket in finally before
                  // the retry.
                  responseOk = NetHelper.readLine(in).trim().equals("1");
                  if (!responseOk) {
                     GameScreen.showError(NetHelper.readLine(in));
                     continue;
                  }

                  String fileName  = NetHelper.readLine(in);
                  // A non-numeric count throws NumberFormatException, which the connection handler
                  // below catches. For example, a count of 2 followed by lines a and b gives
                  // bigValues "a\nb\n".
                  int    lineCount = Integer.parseInt(NetHelper.readLine(in));
                  StringBuffer buff = new StringBuffer();
                  for (int i = 0; i < lineCount; i++) {
                     buff.append(NetHelper.readLine(in)).append("\n");
                  }
                  String bigValues  = buff.toString();
                  String smallValue = NetHelper.readLine(in);
                  // Clearing first means indexes 0, 1 and 2 hold the file name, the joined lines
                  // and the extra value.
                  ListStore.entries.removeAllElements();
                  addresses.removeAllElements();
                  ListStore.entries.addElement(fileName);
                  ListStore.entries.addElement(bigValues);
                  ListStore.entries.addElement(smallValue);
                  String serverTable = NetHelper.readLine(in);
                  // Comma-separated server list
                  String  addressLine = NetHelper.readLine(in);
                  String[] parts = NetHelper.split(addressLine, ",");
                  for (int j = 0; j < parts.length; j++) {
                     addresses.addElement(parts[j].trim());
                  }
                  // Reached after the address list is stored, even if the server table below fails
                  // to parse.
                  GameScreen.pendingScreen = null;

                  try {
                     // Comma-separated entries of the form name:value:short:byte
                     String[] entries = NetHelper.split(serverTable, ",");
                     GameMidlet.serverNames        = new String[entries.length];
                     GameMidlet.serverHosts       = new String[entries.length];
                     GameMidlet.serverPorts  = new short[entries.length];
                     GameMidlet.serverFlags   = new byte[entries.length];
                     GameMidlet.serverIds      = new int[entries.length];

                     for (int k = 0; k < entries.length; k++) {
                        String   data  = entries[k].trim();
                        String[] parts2 = NetHelper.split(data, ":");
                        GameMidlet.serverNames[k]        = parts2[0];
                        GameMidlet.serverHosts[k]       = parts2[1];
                        // For example, the entry "Alpha:host:7000:1" gives name Alpha, host host,
                        // port 7000, flag 1 and id 0. A port outside the short range throws
                        // NumberFormatException, which the catch below handles, leaving running
                        // true.
                        GameMidlet.serverPorts[k]  = Short.parseShort(parts2[2]);
                        GameMidlet.serverFlags[k]   = Byte.parseByte(parts2[3]);
                        GameMidlet.serverIds[k]      = k;
                     }

                     GameMidlet.applyServerList();
                     ResourceLoader.load();
                     GameScreen.initialize();
                     GameScreen.loginScreen.start();
                     // Reached only when every step above returns without throwing, which ends the
                     // retry loop.
                     running = false; //Xong rồi
                  } catch (Exception ex2) {
                     GameScreen.showError("Lỗi load danh sách server");
                  }
               } finally {
                  // Runs on every way out of the block, including the continue after a refused
                  // status.
                  if (socket != null) try {
                     socket.close();
                  } catch (Exception _ignored) {
                  }
               }
            } catch (Exception ex) {
               // Covers failures to open the socket and errors while reading the reply.
               ex.printStackTrace();
               GameScreen.showError("Không thể kết nối tới server");
            }
         } catch (Exception _ignored) {
         }
   }
}
