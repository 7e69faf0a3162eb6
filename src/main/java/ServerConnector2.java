/*
 * Wraps a typed binary message and polls the server until it sends and applies a server list. A
 * message either writes through an in-memory output stream or reads from a given byte array,
 * depending on the constructor. The static loop reads a line-based reply into list entries,
 * address names and parallel server arrays. Only a full success clears `running` and ends the
 * loop.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerConnector2 {
   /**
    * Message type, set by either typed constructor and left at zero by the empty one.
    */
   public byte kind;
   private ByteArrayOutputStream out = null;
   private DataOutputStream dataOut = null;
   private ByteArrayInputStream byteIn = null;
   private DataInputStream dataIn = null;
   public static boolean running;
   public static boolean responseOk;
   public static StringList addresses = new StringList();
   public static boolean handshakeSent;

   public ServerConnector2() {
   }

   /**
    * Builds a writable message; `getBytes` and `getOutput` only work on this kind, since the read
    * fields stay null.
    */
   public ServerConnector2(byte type) {
      this.kind = type;
      this.out = new ByteArrayOutputStream();
      this.dataOut = new DataOutputStream(this.out);
   }

   /**
    * Builds a readable message over `data`; `getBytes` on this kind would dereference the null
    * `out`.
    */
   public ServerConnector2(byte type, byte[] data) {
      this.kind = type;
      this.byteIn = new ByteArrayInputStream(data);
      this.dataIn = new DataInputStream(this.byteIn);
      StringUtil.init(type, data);
   }

   public final byte[] getBytes() {
      return this.out.toByteArray();
   }

   public final DataInputStream getInput() {
      return this.dataIn;
   }

   public final DataOutputStream getOutput() {
      return this.dataOut;
   }

   /**
    * Closes whichever stream exists, input first; an `IOException` from either is swallowed and
    * ends the close early.
    */
   public final void close() {
      try {
         if (this.dataIn != null) {
            this.dataIn.close();
         }

         if (this.dataOut == null) {
            return;
         }

         this.dataOut.close();
      } catch (IOException e) {
         return;
      }
   }

   /**
    * `running` must already be true or the loop body never runs; each failed pass shows an error
    * and retries after the next 3120 ms sleep.
    */
   public static void loadServerList() {
      // Keeps polling the server until the server list has been received and applied.
      while(running) {
         try {
            // Once a handshake has gone out, later passes skip the logo.
            if (!handshakeSent) {
               GameScreen.showTimedLogo();
            }

            // The wait comes before every attempt, the first one included.
            Thread.sleep(3120L);
            String host = "123.567.789.231";
            int port = 6666;

            try {
               SocketClient socket = NetHelper.openConnection(host, port);
               responseOk = false;

               try {
                  OutputStream output = socket.getOutputStream();
                  InputStream input = socket.getInputStream();
                  // The handshake goes out on each new connection, also after a "1" reply whose
                  // later step failed.
                  if (!responseOk) {
                     NetHelper.writeLine(output, Protocol.handshake);
                     handshakeSent = true;
                  }

                  // A first reply line other than "1" means the next line is an error text to
                  // show; nothing else is read on that connection.
                  responseOk = NetHelper.readLine(input).trim().equals("1");
                  if (!responseOk) {
                     GameScreen.showError(NetHelper.readLine(input));
                  } else {
                     String title = NetHelper.readLine(input);
                     // A count that fails to parse throws to the outer `Throwable` catch, which
                     // shows the connection error rather than the list error.
                     int lineCount = Integer.parseInt(NetHelper.readLine(input));
                     StringBuffer text = new StringBuffer();

                     for(int i = 0; i < lineCount; ++i) {
                        text.append(NetHelper.readLine(input)).append("\n");
                     }

                     String footer = NetHelper.readLine(input);
                     // These three entries replace those of an earlier reply.
                     ListStore.entries.removeAllElements();
                     addresses.removeAllElements();
                     ListStore.entries.addElement(title);
                     ListStore.entries.addElement(text.toString());
                     ListStore.entries.addElement(footer);
                     // `serverSpec` holds comma-separated `name:host:port:flags` items, and the
                     // following line is a comma list of address names.
                     String serverSpec = NetHelper.readLine(input);
                     String[] addressParts = NetHelper.split(NetHelper.readLine(input), ",");

                     for(int i = 0; i < addressParts.length; ++i) {
                        // The names are cleared with the entries above, so a retry after a failed
                        // parse adds no duplicates.
                        addresses.addElement(addressParts[i].trim());
                     }

                     GameScreen.pendingScreen = null;

                     try {
                        String[] servers = NetHelper.split(serverSpec, ",");
                        GameMidlet.serverNames = new String[servers.length];
                        GameMidlet.serverHosts = new String[servers.length];
                        GameMidlet.serverPorts = new short[servers.length];
                        GameMidlet.serverFlags = new byte[servers.length];
                        GameMidlet.serverIds = new int[servers.length];

                        // The increment stores `serverIds[i] = i` and then advances, so ids equal
                        // positions; `"A:h:5000:1"` yields name A, host h, port 5000, flag 1, id
                        // 0.
                        for(int i = 0; i < servers.length; GameMidlet.serverIds[i] = i++) {
                           String[] parts = NetHelper.split(servers[i].trim(), ":");
                           GameMidlet.serverNames[i] = parts[0];
                           GameMidlet.serverHosts[i] = parts[1];
                           // Ports above 32767, or items with fewer than four parts, throw here
                           // and show the list error with `running` still true.
                           GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
                           GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
                        }

                        GameMidlet.applyServerList();
                        ResourceLoader.load();
                        GameScreen.initialize();
                        GameScreen.loginScreen.start();
                        // Reached only after every server item parsed and the screen setup calls
                        // returned.
                        running = false;
                     } catch (Exception e) {
                        GameScreen.showError("Lỗi load danh sách server");
                     }
                  }
               } finally {
                  // The `finally` closes the socket on success and on every exception alike.
                  if (socket != null) {
                     socket.close();
                  }
               }
            } catch (Throwable e) {
               e.printStackTrace();
               GameScreen.showError("Không thể kết nối tới server");
            }
         } catch (Exception e) {
         }
      }

   }
}
