/*
 * Repeatedly connects to a fixed server address, reads a server-list reply and stores it in shared
 * static state before starting the login screen. Each pass of run waits about three seconds, opens
 * a socket, sends the handshake line and reads a status line. On success it reads an info line, a
 * counted block of lines, a footer, a server table and a comma-separated address list. Only a
 * fully parsed server table clears running, so any failure shows a message and the loop tries
 * again.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader36
{
  public static int MSG_CONNECT = 17;
  public static int MSG_LIST = 20;
  public static int MSG_SERVER_ERROR = 24;
  public static int MSG_READ_PACKET = 33;
  public static int MSG_OTHER = 36;
  public static int MSG_CLOSE = 40;
  public static int MSG_PING = 3;
  public static int MSG_PONG = 6;
  public static final int[][] slotTable = {new int[4],
    new int[] { 1, 1, 1, 1 }, new int[4], new int[] { 2, 2, 2, 2 }, new int[] { 3, 3, 3, 3 },
    new int[] { 4, -1, -1, 4 }, new int[] { 5, 5, 5, -1 }, new int[] { 6, 6, 6, 5 },
    new int[] { 7, 7, -1, -1 }, new int[] { 8, 8, 8, 7 }, new int[] { 9, -1, -1, 8 },
    new int[] { 10, -1, -1, 9 }, new int[] { 11, -1, -1, -1 }, new int[] { 13, 13, -1, -1 },
    new int[] { 14, 14, 14, -1 }, new int[] { 15, 15, -1, -1 }, new int[] { 16, 16, 16, -1 } };
  public static final int[] colorPalette = { 5614318, 
    4751608, 1052688, 2081781, 2081781, 
    0, 10541304, 2526662, 1513480, 
    16760764, 0, 1285290, 1285290, 
    0, 4882101, 3018762, 4352644 };

  public static boolean running;

  public static boolean responseOk;

  public static StringList addresses = new StringList();

  public static boolean handshakeSent;

  // Polls the server until the server list has been received and applied.
  public static void run()
  {
    // Callers must set running to true first, or run returns at once; it is cleared only after a
    // successful load.
    while (running)
      try
      {
        if (!handshakeSent) {
          GameScreen.showTimedLogo();
        }

        // The wait comes before every attempt, including the first, so each retry is spaced 3120
        // ms apart.
        Thread.sleep(3120L);

        String ip = "203.0.113.10";
        int port = 8080;
        try
        {
          SocketClient socket = NetHelper.openConnection(ip, port);
          // Resetting here, before the check below, means the handshake line goes out on every new
          // connection.
          handshakeSent = false;
          try
          {
            OutputStream os = socket.getOutputStream();
            InputStream is = socket.getInputStream();

            // The handshake is sent on each connection; handshakeSent is set right after it and
            // stays set at the next pass's start, so later retries skip the timed logo.
            if (!handshakeSent) {
              NetHelper.writeLine(os, Protocol.handshake);
              handshakeSent = true;
            }

            // The first line is "1" on success, otherwise an error message follows.
            responseOk = NetHelper.readLine(is).trim().equals("1");

            // On failure only one more line is read, as the message, then the socket closes and
            // the next pass retries.
            if (!responseOk) {
              String msg = NetHelper.readLine(is);
              GameScreen.showError(msg);
            }
            else {
              String info = NetHelper.readLine(is);
              // A non-numeric count throws and lands in the outer catch. With a count of 2 and
              // lines "a" and "b", the block becomes "a\nb\n".
              int lineCount = Integer.parseInt(NetHelper.readLine(is));
              StringBuffer lines = new StringBuffer();

              for (int i = 0; i < lineCount; i++) {
                lines.append(NetHelper.readLine(is)).append("\n");
              }

              String footer = NetHelper.readLine(is);

              // Clearing first keeps retries from piling up, so entries ends with exactly three
              // elements: info, the joined block and the footer.
              ListStore.entries.removeAllElements();
              addresses.removeAllElements();
              ListStore.entries.addElement(info);
              ListStore.entries.addElement(lines.toString());
              ListStore.entries.addElement(footer);

              // The table line is read here, before the address line, so the stream is consumed in
              // order; it is parsed later.
              String serverTable = NetHelper.readLine(is);
              String[] addressParts = NetHelper.split(NetHelper.readLine(is), ",");

              for (int i = 0; i < addressParts.length; i++) {
                addresses.addElement(addressParts[i].trim());
              }

              GameScreen.pendingScreen = null;

              try {
                // Each entry has the form name:address:port:flag
                String[] servers = NetHelper.split(serverTable, ",");
                // These five arrays run in parallel, so index i in each describes the same server.
                // For example, "A:h:1:0,B:k:2:1" gives names {A,B}, ports {1,2} and ids {0,1}.
                GameMidlet.serverNames = new String[servers.length];
                GameMidlet.serverHosts = new String[servers.length];
                GameMidlet.serverPorts = new short[servers.length];
                GameMidlet.serverFlags = new byte[servers.length];
                GameMidlet.serverIds = new int[servers.length];

                for (int i = 0; i < servers.length; i++) {
                  String[] fields = NetHelper.split(servers[i].trim(), ":");
                  GameMidlet.serverNames[i] = fields[0];
                  GameMidlet.serverHosts[i] = fields[1];
                  // A port above 32767 or an entry with fewer than four fields throws, which
                  // reaches the catch below.
                  GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                  GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                  GameMidlet.serverIds[i] = i;
                }

                GameMidlet.applyServerList();

                ResourceLoader.load();
                GameScreen.initialize();
                GameScreen.loginScreen.start();
                running = false;
              }
              catch (Exception e) {
                GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
              }
            }
          } finally {
            // The socket is closed on every path, and errors while closing are ignored.
            if (socket != null)
              try {
                socket.close();
              }
              catch (Exception e)
              {
              }
          }
        }
        catch (Exception e)
        {
          // Failures in connecting, reading or parsing the line count end up here, and running
          // stays set.
          e.printStackTrace();
          GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
        }
      }
      catch (Exception exception)
      {
      }
  }
}
