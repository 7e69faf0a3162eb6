/*
 * Connects to a fixed host and port in a loop, and on a status line of "1" reads the server's data
 * into shared static stores, then starts the login screen. Each pass checks running, shows a timed
 * logo until a handshake has been sent, waits about three seconds, then opens a socket and writes
 * the handshake. A successful response fills ListStore.entries, addresses and the GameMidlet
 * server arrays, then clears running so run returns. Any failure shows an error and the loop
 * retries on the next pass.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerSync2
{
  public int value;
  public int count;
  public int index;
  public int type;
  public int status;

  /**
   * Filled from one comma-separated line of the response and emptied before each successful
   * refill.
   */
  public static StringList addresses = new StringList();
  
  /**
   * Read at the top of each pass; set false only after the server list loads, which ends run.
   */
  public static boolean running;
  public static boolean responseOk;
  /**
   * Once true, later retries skip the timed logo.
   */
  public static boolean handshakeSent;
  
  public static void run() {
    while (true) {
      if (!running) return; 
      try {
        if (!handshakeSent) {
          GameScreen.showTimedLogo();
        }
        Thread.sleep(3120L);
        String host = "203.0.113.10";
        int port = 8080;
        try
        {
          SocketClient client = NetHelper.openConnection(host, port);
          responseOk = false;
          try {
            OutputStream out = client.getOutputStream();
            InputStream in = client.getInputStream();

            // The handshake is written only while responseOk is false.
            if(!responseOk)
            {
              String handshake = Protocol.handshake; 
              NetHelper.writeLine(out, handshake);
              handshakeSent = true;
            }
            // Only the exact text "1" after trimming counts as success.
            String status = NetHelper.readLine(in).trim();
            responseOk = status.equals("1");

            if (!responseOk) {
              String message = NetHelper.readLine(in);
              GameScreen.showError(message);
            }
            else {
              String info = NetHelper.readLine(in);
              // A non-numeric count throws NumberFormatException, which the connection catch
              // reports as a connect error; a count of 2 with lines "a" and "b" gives "a\nb\n".
              int lineCount = Integer.parseInt(NetHelper.readLine(in));
              StringBuffer sb = new StringBuffer();
              for (int i = 0; i < lineCount; i++) {
                sb.append(NetHelper.readLine(in)).append("\n");
              }
              String last = NetHelper.readLine(in);
              // After this step the list holds exactly three items in order: info, the joined
              // block, last.
              ListStore.entries.removeAllElements();
              addresses.removeAllElements();
              ListStore.entries.addElement(info);
              ListStore.entries.addElement(sb.toString());
              ListStore.entries.addElement(last);
              String serverTable = NetHelper.readLine(in);
              String addressLine = NetHelper.readLine(in);
              String[] addressParts = NetHelper.split(addressLine, ",");
              for (int i = 0; i < addressParts.length; ++i) {
                addresses.addElement(addressParts[i].trim());
              }
              GameScreen.pendingScreen = null;
              try {
                // entries are "name:value:short:byte", separated by commas
                String[] entries = NetHelper.split(serverTable, ",");
                GameMidlet.serverNames = new String[entries.length];
                GameMidlet.serverHosts = new String[entries.length];
                GameMidlet.serverPorts = new short[entries.length];
                GameMidlet.serverFlags = new byte[entries.length];
                GameMidlet.serverIds = new int[entries.length];
                // "Alpha:h:1234:1" gives name Alpha, host h, port 1234, flag 1, id equal to its
                // position; a port above 32767 or a missing part throws, so the load error is
                // shown and running stays true.
                for (int ei = 0; ei < entries.length; ++ei) {
                  String[] parts = NetHelper.split(entries[ei].trim(), ":");
                  GameMidlet.serverNames[ei] = parts[0];
                  GameMidlet.serverHosts[ei] = parts[1];
                  GameMidlet.serverPorts[ei] = Short.parseShort(parts[2]);
                  GameMidlet.serverFlags[ei] = Byte.parseByte(parts[3]);
                  GameMidlet.serverIds[ei] = ei;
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
            // Closes the socket on every outcome, including parse failures.
            if (client != null) {
              try {
                client.close();
              } catch (Exception ignored) {}
            }
          }

        }
        catch (Exception e) {
          e.printStackTrace();
          GameScreen.showError("Không thể kết nối tới server");
        }
      } catch (Exception ignored) {
      }
    }
  }
}
