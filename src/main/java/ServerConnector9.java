/*
 * Keeps trying to reach one fixed game server until it gets a good reply, then loads the server
 * list and starts the login screen. Each pass waits, opens a socket, sends the handshake and reads
 * a status line. A reply of "1" is followed by a header line, a counted block of topic lines, a
 * trailing line, a server line and a comma-separated address line. These fill ListStore.entries,
 * addresses and the GameMidlet server arrays. The loop runs only while the static running flag is
 * true, so callers must set it first.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class ServerConnector9 {
   public Image image;
   public long timestamp;
   /**
    * Cleared only after the server list has loaded and the login screen has started; every failure
    * leaves it true, so the loop retries.
    */
   public static boolean running;
   public static boolean responseOk = false;
   public static StringList addresses = new StringList();
   /**
    * While false, each pass shows the timed logo before waiting.
    */
   public static boolean handshakeSent = false;

   public static void connectLoop() {
      while(running) {
         try {
            if (!handshakeSent) {
               GameScreen.showTimedLogo();
            }

            // Waits before every attempt, including the first, so retries come about 3.1 s apart;
            // an interrupt lands in the outermost empty catch and the loop goes on.
            Thread.sleep(3120L);

            String host = "203.0.113.10";
            int port = 8080;

            // Connect tới server
            try {
               SocketClient socket = NetHelper.openConnection(host, port);
               // Reset for each new connection so the handshake is written on it.
               responseOk = false;

               try {
                  OutputStream out = socket.getOutputStream();
                  InputStream in = socket.getInputStream();

                  if (!responseOk) {
                     NetHelper.writeLine(out, Protocol.handshake);
                     handshakeSent = true;
                  }

                  // Only the exact text "1", after trimming, counts as success; otherwise the next
                  // line is shown as the error.
                  responseOk = NetHelper.readLine(in).trim().equals("1");

                  if (!responseOk) {
                     GameScreen.showError(NetHelper.readLine(in));
                  } else {
                     String headerLine = NetHelper.readLine(in);
                     // A non-numeric count throws, which the catch below reports as a connection
                     // failure before retrying.
                     int topicCount = Integer.parseInt(NetHelper.readLine(in));
                     StringBuffer topicBuffer = new StringBuffer();

                     for(int i = 0; i < topicCount; ++i) {
                        topicBuffer.append(NetHelper.readLine(in)).append("\n");
                     }

                     String last = NetHelper.readLine(in);
                     // With a count of 2 and topic lines "a" and "b", the stored entries are the
                     // header, "a\nb\n" and the trailing line.
                     ListStore.entries.removeAllElements();
                     addresses.removeAllElements();
                     ListStore.entries.addElement(headerLine);
                     ListStore.entries.addElement(topicBuffer.toString());
                     ListStore.entries.addElement(last);

                     String serverLine = NetHelper.readLine(in);
                     String[] addressParts = NetHelper.split(NetHelper.readLine(in), ",");

                     for(int i = 0; i < addressParts.length; ++i) {
                        addresses.addElement(addressParts[i].trim());
                     }

                     GameScreen.pendingScreen = null;

                     try {
                        // each entry is "name:label:code:flag"
                        String[] servers = NetHelper.split(serverLine, ",");
                        GameMidlet.serverNames = new String[servers.length];
                        GameMidlet.serverHosts = new String[servers.length];
                        GameMidlet.serverPorts = new short[servers.length];
                        GameMidlet.serverFlags = new byte[servers.length];
                        GameMidlet.serverIds = new int[servers.length];

                        for(int i = 0; i < servers.length; ++i) {
                           // For " S1:h:5000:1 " the entry gets name S1, host h, port 5000 and
                           // flag 1. A port above 32767 or fewer than four fields throws into the
                           // list-load error below.
                           String[] parts = NetHelper.split(servers[i].trim(), ":");
                           GameMidlet.serverNames[i] = parts[0];
                           GameMidlet.serverHosts[i] = parts[1];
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
                  }
               } finally {
                  // Closes the socket on success and on failure; any error from close is ignored.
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
