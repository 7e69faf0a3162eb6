/*
 * Fetches the game's server list over a socket and handles the text box's OK and other commands.
 * syncServerList retries until a full load succeeds. On each pass it opens a connection, sends the
 * handshake and reads a status line. On success it fills the shared entries and addresses lists
 * and the parallel server arrays in GameMidlet, then starts loading and the login screen.
 * commandAction passes the box text on only for OK, and always returns to ServerListScreen in
 * full-screen mode.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class ServerListCommand implements CommandListener {

  /**
   * Receives the box text on OK, and its fullScreen flag is set on every command.
   */
  private AppMidlet field;

  private final TextBox box;

  /**
   * syncServerList loops only while this is true, so a caller must set it first. The method clears
   * it only after the whole list, resource load and login start finish without an exception.
   */
  public static boolean running;

  /**
   * Set false for each connection, then true only when the trimmed status line is exactly "1".
   */
  public static boolean responseOk;

  public static StringList addresses = new StringList();

  /**
   * Once the first handshake is written, later passes skip the timed logo before sleeping.
   */
  public static boolean handshakeSent;

  ServerListCommand(AppMidlet field, TextBox box) {
    this.field = field;
    this.box = box;
  }

  /**
   * Commands other than OK drop the typed text, but both paths restore the list screen.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (command.getLabel().equals(ButtonLabels.OK)) {
      field.text(box.getString());
    }
    Display.getDisplay(GameMidlet.midlet).setCurrent(ServerListScreen.instance);
    ServerListScreen.instance.setFullScreenMode(true);
    // Keeps the field's flag in step with the screen just switched to full-screen mode.
    field.fullScreen = true;
  }

  /**
   * Blocks the calling thread through every pass, including the sleeps and socket reads.
   */
  public static void syncServerList() {
    // Any failure is caught inside the loop, so it retries every 3120 ms until a full load clears
    // running.
    while (running) {
      try {
        if (!handshakeSent) {
          GameScreen.showTimedLogo();
        }
        Thread.sleep(3120);

        String host = "203.0.113.10";
        int port = 8080;

        try {
          SocketClient socket = NetHelper.openConnection(host, port);
          responseOk = false;
          try {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();

            // The handshake is sent on each new connection
            if (!responseOk) {
              NetHelper.writeLine(out, Protocol.handshake);
              handshakeSent = true;
            }

            // Reply order is a status line, then one error line or: info, a count, that many
            // lines, last, the server list and the address list.
            String header = NetHelper.readLine(in);
            responseOk = header.trim().equals("1");

            if (!responseOk) {
              GameScreen.showError(NetHelper.readLine(in));
            } else {
              String info = NetHelper.readLine(in);
              // The count must parse as a decimal integer, or the outer catch shows the connect
              // error and the loop retries. With a count of 0 the middle record is an empty
              // string.
              int n = Integer.parseInt(NetHelper.readLine(in));
              StringBuffer buff = new StringBuffer();
              for (int i = 0; i < n; i++) {
                buff.append(NetHelper.readLine(in)).append("\n");
              }
              String last = NetHelper.readLine(in);

              // These three records and the addresses replace those of an earlier pass that got
              // "1".
              ListStore.entries.removeAllElements();
              addresses.removeAllElements();
              ListStore.entries.addElement(info);
              ListStore.entries.addElement(buff.toString());
              ListStore.entries.addElement(last);

              String serverTable = NetHelper.readLine(in);

              String addressLine = NetHelper.readLine(in);
              // Each comma-separated piece is trimmed before it is added.
              String[] addrs = NetHelper.split(addressLine, ",");
              for (int i = 0; i < addrs.length; i++) {
                addresses.addElement(addrs[i].trim());
              }

              GameScreen.pendingScreen = null;
              try {
                // Each entry has the form name:value:short:byte
                String[] servers = NetHelper.split(serverTable, ",");
                // Five parallel arrays are rebuilt at the entry count, so index i describes the
                // same server in each.
                GameMidlet.serverNames = new String[servers.length];
                GameMidlet.serverHosts = new String[servers.length];
                GameMidlet.serverPorts = new short[servers.length];
                GameMidlet.serverFlags = new byte[servers.length];
                GameMidlet.serverIds = new int[servers.length];
                int idx = 0;
                while (idx < servers.length) {
                  // Each entry needs four colon-separated fields, with the fourth in -128..127.
                  // Otherwise the catch below shows an error and running stays true.
                  String[] parts = NetHelper.split(servers[idx].trim(), ":");
                  GameMidlet.serverNames[idx] = parts[0];
                  GameMidlet.serverHosts[idx] = parts[1];
                  GameMidlet.serverPorts[idx] = Short.parseShort(parts[2]);
                  GameMidlet.serverFlags[idx] = Byte.parseByte(parts[3]);
                  // The array index is taken before the increment, so each id equals its position.
                  // Entry 0 gets id 0, and idx moves to 1.
                  GameMidlet.serverIds[idx] = idx++;
                }
                // These four steps run in this order, and running is cleared only after all of
                // them return.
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
            // The socket is closed whether parsing succeeded or threw. Close errors are ignored so
            // they don't replace the outer handling.
            if (socket != null) {
              try {
                socket.close();
              } catch (Exception ignored) {
              }
            }
          }
        } catch (Exception e) {
          // Failures not caught by the inner catch land here, and the loop sleeps and tries again.
          e.printStackTrace();
          GameScreen.showError("Không thể kết nối tới server");
        }
      } catch (Exception ignored) {
      }
    }
  }
}
