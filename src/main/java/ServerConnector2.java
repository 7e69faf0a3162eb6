import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerConnector2 {
   public byte kind;
   private ByteArrayOutputStream out = null;
   private DataOutputStream dataOut = null;
   private ByteArrayInputStream byteIn = null;
   private DataInputStream dataIn = null;
   public static boolean running;
   public static boolean responseOk;
   public static StringList serverNames = new StringList();
   public static boolean configSent;

   public ServerConnector2() {
   }

   public ServerConnector2(byte type) {
      this.kind = type;
      this.out = new ByteArrayOutputStream();
      this.dataOut = new DataOutputStream(this.out);
   }

   public ServerConnector2(byte type, byte[] data) {
      this.kind = type;
      this.byteIn = new ByteArrayInputStream(data);
      this.dataIn = new DataInputStream(this.byteIn);
      Util.init(type, data);
   }

   /**
    * Only valid on instances built with the type-only constructor, since out is null otherwise.
    */
   public final byte[] getBytes() {
      return this.out.toByteArray();
   }

   public final DataInputStream getInput() {
      return this.dataIn;
   }

   public final DataOutputStream getOutput() {
      return this.dataOut;
   }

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

   public static void loadServerList() {
      // Keeps polling the server until the server list has been received and applied.
      while(running) {
         try {
            if (!configSent) {
               MainCanvas.showTimedLogo();
            }

            // The wait also runs before the first attempt; an interrupt is swallowed and the loop
            // continues.
            Thread.sleep(3120L);
            String host = "123.567.789.231";
            int port = 6666;

            try {
               SocketLink link = NetUtil.openConnection(host, port);

               try {
                  OutputStream output = link.getOutputStream();
                  InputStream input = link.getInputStream();
                  // The handshake goes out only until a "1" reply arrives; if a later step fails
                  // after that, the next attempt reads the reply without resending.
                  if (!responseOk) {
                     NetUtil.writeLine(output, ClientInfo.handshake);
                     configSent = true;
                  }

                  // Any reply other than "1" is followed by one line holding the error text to
                  // show.
                  responseOk = NetUtil.readLine(input).trim().equals("1");
                  if (!responseOk) {
                     MainCanvas.showError(NetUtil.readLine(input));
                  } else {
                     String title = NetUtil.readLine(input);
                     int lineCount = Integer.parseInt(NetUtil.readLine(input));
                     StringBuffer text = new StringBuffer();

                     // Each of the lineCount lines gets a trailing newline, so "a" and "b" become
                     // "a\nb\n".
                     for(int i = 0; i < lineCount; ++i) {
                        text.append(NetUtil.readLine(input)).append("\n");
                     }

                     String footer = NetUtil.readLine(input);
                     // These three entries are appended, not replaced, so every successful reply
                     // adds another three.
                     DataStore.store.addElement(title);
                     DataStore.store.addElement(text.toString());
                     DataStore.store.addElement(footer);
                     String serverSpec = NetUtil.readLine(input);
                     String[] names = Util.split(NetUtil.readLine(input), ",");

                     for(int i = 0; i < names.length; ++i) {
                        // Names accumulate across attempts, so a retry after a failed parse can
                        // add duplicates.
                        serverNames.addElement(names[i].trim());
                     }

                     MainCanvas.pendingScreen = null;

                     try {
                        String[] servers = Util.split(serverSpec, ",");
                        GameMidlet.names = new String[servers.length];
                        GameMidlet.values = new String[servers.length];
                        GameMidlet.shorts = new short[servers.length];
                        GameMidlet.bytes = new byte[servers.length];
                        GameMidlet.indexes = new int[servers.length];

                        // The update stores i before incrementing, so indexes[k] ends up equal to
                        // k for every server.
                        for(int i = 0; i < servers.length; GameMidlet.indexes[i] = i++) {
                           // Each entry must split into at least four parts with numeric third and
                           // fourth parts. Otherwise the exception is caught below and the loop
                           // tries again.
                           String[] parts = Util.split(servers[i].trim(), ":");
                           GameMidlet.names[i] = parts[0];
                           GameMidlet.values[i] = parts[1];
                           GameMidlet.shorts[i] = Short.parseShort(parts[2]);
                           GameMidlet.bytes[i] = Byte.parseByte(parts[3]);
                        }

                        GameMidlet.initialize();
                        ResourceLoader.load();
                        MainCanvas.initialize();
                        MainCanvas.gameState.start();
                        // The loop stops only once every initialization step above has succeeded.
                        running = false;
                     } catch (Exception e) {
                        MainCanvas.showError("Lỗi load danh sách server");
                     }
                  }
               } finally {
                  if (link != null) {
                     link.close2();
                  }
               }
            } catch (Throwable e) {
               e.printStackTrace();
               MainCanvas.showError("Không thể kết nối tới server");
            }
         } catch (Exception e) {
         }
      }

   }
}
