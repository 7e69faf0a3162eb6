/*
 * Fetches the server list over a socket and shows the current Screen on a full-screen canvas,
 * which forwards painting, key input and scaled pointer input to that Screen. connectAndLoad loops
 * while running is true: it waits, connects, sends the handshake and reads the reply. On success
 * it fills ListStore.entries, addresses and the GameMidlet server arrays, then starts resources
 * and the login screen. On any failure it shows an error and tries again.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that forwards painting and input to the current Screen; setScreen must be
 * called before the first paint or key event, since screen starts null.
 */
public final class ServerListScreen extends Canvas {
   public static ServerListScreen instance;
   public Screen screen;
   /**
    * Pointer coordinates are divided by this with integer division, so at scale 2 a press at (101,
    * 50) reaches the Screen as (50, 25).
    */
   private int scale = 1;
   private int scaledWidth;
   private int scaledHeight;
   private static boolean initialized = true;
   /**
    * This is the loop condition of connectAndLoad and is set false only after the server list has
    * been parsed and the login screen started.
    */
   public static boolean running;
   /**
    * This is reset before each handshake and becomes true only when the reply's first line,
    * trimmed, equals "1".
    */
   public static boolean responseOk;
   /**
    * This is cleared and refilled from one comma-separated reply line, with each token trimmed.
    */
   public static StringList addresses = new StringList();
   /**
    * Once this is true, later retries skip the timed logo.
    */
   public static boolean handshakeSent;

   public ServerListScreen() {
      this.setFullScreenMode(true);
      ScaledGraphics.scale = 1;
   }

   public final void setScreen(Screen screen) {
      this.screen = screen;
   }

   protected final void paint(Graphics g) {
      this.screen.paint(g);
   }

   protected final void keyPressed(int keyCode) {
      this.screen.keyPressed(keyCode);
   }

   protected final void keyReleased(int keyCode) {
      this.screen.keyReleased(keyCode);
   }

   protected final void pointerDragged(int x, int y) {
      x /= this.scale;
      y /= this.scale;
      this.screen.pointerDragged(x, y);
   }

   protected final void pointerPressed(int x, int y) {
      x /= this.scale;
      y /= this.scale;
      this.screen.pointerPressed(x, y);
   }

   protected final void pointerReleased(int x, int y) {
      x /= this.scale;
      y /= this.scale;
      this.screen.pointerReleased(x, y);
   }

   public final int getScreenHeight() {
      // At scale 1 the live canvas height is used, so scaledHeight is read only when scale differs
      // from 1.
      return this.scale == 1 ? this.getHeight() : this.scaledHeight;
   }

   public final int getScreenWidth() {
      return this.scale == 1 ? this.getWidth() : this.scaledWidth;
   }

   // Keeps retrying until the server list has been received and loaded.
   public static void connectAndLoad() {
      // Returns at once if screen is already false; only a fully loaded server list sets it
      // false.
      while (running) {
         try {
            if (!handshakeSent) {
               GameScreen.showTimedLogo();
            }

            // The wait happens before every attempt, including the first, so retries come about
            // 3.12 seconds apart.
            Thread.sleep(3120L);
            String host = "203.0.113.10";
            int port = 8080;

            try {
               SocketClient socket = NetHelper.openConnection(host, port);
               responseOk = false;

               try {
                  OutputStream os = socket.getOutputStream();
                  InputStream is = socket.getInputStream();
                  // The handshake is sent on each retry.
                  if (!responseOk) {
                     NetHelper.writeLine(os, Protocol.handshake);
                     handshakeSent = true;
                  }

                  // The server answers "1" on success, otherwise an error message follows.
                  responseOk = NetHelper.readLine(is).trim().equals("1");
                  if (!responseOk) {
                     GameScreen.showError(NetHelper.readLine(is));
                  } else {
                     // The reply is read in this order: header, a line count n, n body lines,
                     // footer, server line, address line. For example, a count of 2 with lines "a"
                     // and "b" gives the body "a\nb\n".
                     String header = NetHelper.readLine(is);
                     int lineCount = Integer.parseInt(NetHelper.readLine(is));

                     StringBuffer sb = new StringBuffer();
                     for (int i = 0; i < lineCount; ++i) {
                        sb.append(NetHelper.readLine(is)).append("\n");
                     }

                     String footer = NetHelper.readLine(is);
                     // The lists are cleared only after the body has been read, so a read failure
                     // earlier keeps the old entries.
                     ListStore.entries.removeAllElements();
                     addresses.removeAllElements();
                     ListStore.entries.addElement(header);
                     ListStore.entries.addElement(sb.toString());
                     ListStore.entries.addElement(footer);
                     String serverLine = NetHelper.readLine(is);
                     String[] tokens = NetHelper.split(NetHelper.readLine(is), ",");

                     for (int i = 0; i < tokens.length; ++i) {
                        addresses.addElement(tokens[i].trim());
                     }

                     GameScreen.pendingScreen = null;

                     try {
                        // Each server entry has the form field0:field1:short:byte.
                        String[] servers = NetHelper.split(serverLine, ",");
                        // All five arrays have the same length, one slot per comma-separated
                        // server entry.
                        GameMidlet.serverNames = new String[servers.length];
                        GameMidlet.serverHosts = new String[servers.length];
                        GameMidlet.serverPorts = new short[servers.length];
                        GameMidlet.serverFlags = new byte[servers.length];
                        GameMidlet.serverIds = new int[servers.length];

                        int i = 0;
                        while (i < servers.length) {
                           // A missing field or an unparsable number throws, which the catch below
                           // shows as an error while running stays true, so the loop retries.
                           String[] parts = NetHelper.split(servers[i].trim(), ":");
                           GameMidlet.serverNames[i] = parts[0];
                           GameMidlet.serverHosts[i] = parts[1];
                           // A port above 32767 fails Short.parseShort and takes the same error
                           // path.
                           GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
                           GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
                           // The index is stored before it is incremented, so the first server
                           // gets id 0, the second id 1, and so on.
                           GameMidlet.serverIds[i] = i++;
                        }

                        // These calls run in this order, and running is cleared only if none of
                        // them throws.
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
                  // Closing happens in finally, so the socket is released after success, after an
                  // error reply and after a parse failure.
                  if (socket != null) {
                     try {
                        socket.close();
                     } catch (Exception e) {
                     }
                  }
               }
            } catch (Exception e) {
               // The outer catch below also swallows an interrupted sleep, and the loop simply
               // continues.
               e.printStackTrace();
               GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
            }
         } catch (Exception e) {
         }
      }
   }
}
