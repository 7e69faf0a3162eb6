/*
 * Moves a sprite and loads the server list; the two halves share no state. update() flies the
 * sprite along a short arc for phases 1 to 3, then homes it with rising speed on the first
 * registered unit, and removes it once inside that unit's bounds. connectAndLoadServers() polls
 * one host until the reply parses. It reads a status line, a title, a counted body, a footer, a
 * server line and an address line. It then stores the servers in parallel arrays and starts the
 * login screen.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader32 {
   private int x;
   private int y;
   private int dx;
   private int dy;
   private int frame;
   private int targetX;
   private int targetY;
   private int speed;
   /**
    * Values 1 to 3 select the arc; re-aiming sets 0 or 4, and both fall into the homing branch.
    */
   private int phase;
   /**
    * Only the first entry is read, as the frame count.
    */
   private static int[] frameCycle = new int[]{4, 1, 4};
   /**
    * Starts false, so a caller must set it true before connectAndLoadServers() does anything.
    */
   public static boolean running;
   public static boolean responseOk;
   /**
    * Holds the trimmed entries of the comma-separated line that follows the server list.
    */
   public static StringList addresses = new StringList();
   public static boolean handshakeSent;

   public final void update() {
      // Ticks 1 to 3 fly a fixed arc: dx is the horizontal step, eased toward -2..2, and
      // dy the vertical step, gaining 2 per tick.
      if (this.phase > 0 && this.phase < 4) {
         this.x += this.dx;
         this.y += this.dy;
         this.dy += 2;
         if (this.dx < -2) {
            ++this.dx;
         }

         if (this.dx > 2) {
            --this.dx;
         }

         // Equality test: dy rises by 2 per tick, so it re-aims only if it lands exactly on
         // 6; an odd or larger value skips it.
         if (this.dy == 6) {
            if (this.phase == 2) {
               this.phase = 0;
            } else {
               this.phase = 4;
            }

            // Homing restarts from speed 11 aimed at the last stored target, then gains 1 per
            // tick: 12, 13, and so on.
            this.speed = 11;
            this.dx = TrigMath.scaleCos(TrigMath.atan2(this.targetX - this.x, this.targetY - this.y), this.speed);
            this.dy = TrigMath.scaleSin(TrigMath.atan2(this.targetX - this.x, this.targetY - this.y), this.speed);
         }
      } else {
         // Throws if no unit is registered, since element 0 must exist.
         Unit unit = (Unit)Registry.units.elementAt(0);
         this.targetX = unit.x;
         this.targetY = unit.y - unit.height;
         // Moves by the previous tick's step before aiming again, so each step lags one tick
         // behind the target.
         this.x += this.dx;
         this.y += this.dy;
         ++this.speed;
         this.dx = TrigMath.scaleCos(TrigMath.atan2(this.targetX - this.x, this.targetY - this.y), this.speed);
         this.dy = TrigMath.scaleSin(TrigMath.atan2(this.targetX - this.x, this.targetY - this.y), this.speed);
         ++this.frame;
         // Cycles frame through 0..3 with the current table value of 4.
         if (this.frame == frameCycle[0]) {
            this.frame = 0;
         }

         // Remove once inside the target unit's bounds
         if (this.x < this.targetX + unit.width && this.x > this.targetX - unit.width && this.y < this.targetY + unit.height && this.y > this.targetY - unit.height) {
            Registry.handlers.removeElement(this);
         }
      }

   }

   public static void connectAndLoadServers() {
      // Retries until a server list loads; only line 144 clears running.
      while(running) {
         // Exceptions reaching the last handler, including an interrupted sleep, are dropped
         // silently and the loop tries again.
         try {
            if (!handshakeSent) {
               GameScreen.showTimedLogo();
            }

            // Every attempt, the first included, waits 3.12 seconds before connecting.
            Thread.sleep(3120L);
            String host = "203.0.113.10";
            int port = 8080;

            try {
               // A failed connect or a malformed reply falls to the outer handler, which shows the
               // connection error and retries.
               SocketClient client = NetHelper.openConnection(host, port);
               // Reset just before the check, so the handshake is written on every connection.
               // handshakeSent only stops the logo on later tries.
               responseOk = false;
      
               try {
                  OutputStream output = client.getOutputStream();
                  InputStream input = client.getInputStream();
                  if (!responseOk) {
                     NetHelper.writeLine(output, Protocol.handshake);
                     handshakeSent = true;
                  }

                  // Only a trimmed "1" counts as success; otherwise the next line is shown as the
                  // error text.
                  responseOk = NetHelper.readLine(input).trim().equals("1");
                  if (!responseOk) {
                     GameScreen.showError(NetHelper.readLine(input));
                  } else {
                     String title = NetHelper.readLine(input);
                     // A non-numeric count throws here and is reported as a connection error, not
                     // a list error.
                     int lineCount = Integer.parseInt(NetHelper.readLine(input));
                     StringBuffer text = new StringBuffer();

                     // Each body line gets a trailing newline; a count of 0 leaves the body empty.
                     for(int i = 0; i < lineCount; ++i) {
                        text.append(NetHelper.readLine(input)).append("\n");
                     }

                     String footer = NetHelper.readLine(input);
                     // Entries end up with exactly three items: title, body, footer.
                     ListStore.entries.removeAllElements();
                     addresses.removeAllElements();
                     ListStore.entries.addElement(title);
                     ListStore.entries.addElement(text.toString());
                     ListStore.entries.addElement(footer);
                     // The server line comes before the address line, so the reads must stay in
                     // this order.
                     String serverList = NetHelper.readLine(input);
                     String[] sessionParts = NetHelper.split(NetHelper.readLine(input), ",");

                     for(int i = 0; i < sessionParts.length; ++i) {
                        addresses.addElement(sessionParts[i].trim());
                     }

                     GameScreen.pendingScreen = null;

                     try {
                        String[] servers = NetHelper.split(serverList, ",");
                        // Arrays are allocated before parsing, so a failed entry leaves them
                        // partly filled until the next try.
                        GameMidlet.serverNames = new String[servers.length];
                        GameMidlet.serverHosts = new String[servers.length];
                        GameMidlet.serverPorts = new short[servers.length];
                        GameMidlet.serverFlags = new byte[servers.length];
                        GameMidlet.serverIds = new int[servers.length];
                        int index = 0;

                        // Each entry is name:host:port:flag
                        while(index < servers.length) {
                           String[] fields = NetHelper.split(servers[index].trim(), ":");
                           GameMidlet.serverNames[index] = fields[0];
                           GameMidlet.serverHosts[index] = fields[1];
                           // Ports above 32767, or entries with fewer than four fields, throw and
                           // show the list-load error before running is cleared, so the loop
                           // retries.
                           GameMidlet.serverPorts[index] = Short.parseShort(fields[2]);
                           GameMidlet.serverFlags[index] = Byte.parseByte(fields[3]);
                           // The array index is taken before the increment, so each id equals its
                           // position: entry 0 gets 0, and index becomes 1.
                           GameMidlet.serverIds[index] = index++;
                        }

                        // running is cleared only after all four start-up calls return; an
                        // exception in any of them shows the list error and repeats the whole
                        // fetch.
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
                  // Runs on every path out of the reply handling; errors from close are ignored.
                  if (client != null) {
                     try {
                        client.close();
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
