/*
 * Loads the game's server list over a plain socket and keeps a single on-screen status message.
 * pollServer loops while running is true, connecting, sending the handshake and reading a fixed
 * order of lines. On success it fills ListStore.entries, addresses and the GameMidlet server
 * arrays, then starts the login screen and clears running. queueMessage, queueNotice and queueText
 * set the shared pending-message fields, which paintMessage reads each frame and resetState
 * clears.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader4 {
  /**
   * queueNotice and queueText pass 5000, so their sent messages stay hidden until this value is
   * 4990 or less.
   */
  public static int pendingTimeout;
  
  public static boolean responseOk;
  
  public static boolean running = false;
  
  public static StringList addresses = new StringList();
  
  private static String pendingTitle;
  
  private static String pendingMessage;
  
  public static boolean messageSent;
  
  static boolean messagePending;
  
  public static boolean handshakeSent;
  
  /**
   * A null message returns early and leaves any earlier pending message in place.
   */
  public static void queueMessage(String message, String title, int timeout) {
    if (message == null)
      return; 
    messagePending = true;
    pendingMessage = message;
    pendingTitle = title;
    pendingTimeout = timeout;
  }
  
  public static void queueNotice() {
    queueMessage(ButtonLabels.noticeTitle, null, 5000);
    // This is set after queueMessage, so paintMessage uses the button layout for this message.
    messageSent = true;
  }
  
  public static void queueText(String text) {
    queueMessage(text, null, 5000);
    messageSent = true;
  }
  
  /**
   * MapState.overrideText replaces only the message, not the title. With messageSent true and
   * pendingTimeout 5000 nothing is drawn; at 4990 the frame and button appear. Nothing is drawn
   * while Registry.locked is true.
   */
  public static void paintMessage(ScaledGraphics g) {
    String message = pendingMessage;
    if (MapState.overrideText != null)
      message = MapState.overrideText; 
    if (messagePending && (!messageSent || pendingTimeout <= 4990) && !Registry.locked) {
      ServerListPainter.drawFrame(GameScreen.centerX - 64, 10, 128, 40, g);
      if (messageSent) {
        // The button's x sits 10 pixels left of where the centered message would start; with
        // centerX 120 and a 60-pixel message it is 120 - 30 - 10 = 80.
        GameScreen.drawButton(GameScreen.centerX - TextRenderer.normal.stringWidth(message) / 2 - 10, 30, g, false);
        TextRenderer.normal.drawString(g, message, GameScreen.centerX + 5, 23, 2);
      } else if (pendingTitle != null) {
        TextRenderer.normal.drawString(g, message, GameScreen.centerX, 18, 2);
        TextRenderer.small.drawString(g, pendingTitle, GameScreen.centerX, 32, 2);
      } else {
        TextRenderer.normal.drawString(g, message, GameScreen.centerX, 23, 2);
      } 
    } 
  }
  
  public static void resetState() {
    // The message is reset to an empty string rather than null.
    pendingMessage = "";
    pendingTitle = null;
    messageSent = false;
    pendingTimeout = 0;
    messagePending = false;
  }
  
  // Keeps contacting the server until the server list has been loaded.
  public static void pollServer() {
    while (running) {
      try {
        // Once a handshake has been sent, handshakeSent stays true and frame counter updates stop.
        if (!handshakeSent)
          GameScreen.showTimedLogo(); 
        // Every attempt, the first included, waits 3120 ms before connecting.
        Thread.sleep(3120L);
        String host = "203.0.113.10";
        int port = 8080;
        try {
          SocketClient conn = NetHelper.openConnection(host, port);
          // This is reset on each connection, so the check below always passes.
          responseOk = false;
          try {
            OutputStream out = conn.getOutputStream();
            InputStream in = conn.getInputStream();
            // The handshake goes out on each new connection.
            if (!responseOk) {
              NetHelper.writeLine(out, Protocol.handshake);
              handshakeSent = true;
            } 
            String response = NetHelper.readLine(in);
            // Any reply other than "1" after trimming makes the next line the error text. A null
            // reply throws, and the outer handler shows the connection error.
            responseOk = response.trim().equals("1");
            if (responseOk) {
              String info = NetHelper.readLine(in);
              // The reply after "1" is info, a line count, that many lines, one more line, the
              // server table, then the address line. A non-numeric count ends the attempt with the
              // connection error.
              int lineCount = Integer.parseInt(NetHelper.readLine(in));
              StringBuffer tokenBuf = new StringBuffer();
              for (int i = 0; i < lineCount; i++)
                tokenBuf.append(NetHelper.readLine(in)).append("\n"); 
              String last = NetHelper.readLine(in);
              // These three entries are appended in this order, replacing those of an
              // earlier accepted attempt.
              ListStore.entries.removeAllElements();
              ServerListLoader4.addresses.removeAllElements();
              ListStore.entries.addElement(info);
              ListStore.entries.addElement(tokenBuf.toString());
              ListStore.entries.addElement(last);
              String serverTable = NetHelper.readLine(in);
              String addressLine = NetHelper.readLine(in);
              String[] addressParts = NetHelper.split(addressLine, ",");
              int idx;
              for (idx = 0; idx < addressParts.length; idx++)
                ServerListLoader4.addresses.addElement(addressParts[idx].trim()); 
              GameScreen.pendingScreen = null;
              try {
                // Each entry is name:host:port:flags; "A:h:5000:1" at index 0 gives name A, host
                // h, port 5000, flag 1 and id 0. A port above 32767 or fewer than four parts
                // throws, shows the list error and leaves running true, so the loop tries again.
                String[] servers = NetHelper.split(serverTable, ",");
                GameMidlet.serverNames = new String[servers.length];
                GameMidlet.serverHosts = new String[servers.length];
                GameMidlet.serverPorts = new short[servers.length];
                GameMidlet.serverFlags = new byte[servers.length];
                GameMidlet.serverIds = new int[servers.length];
                for (idx = 0; idx < servers.length; idx++) {
                  String raw = servers[idx].trim();
                  String[] parts = NetHelper.split(raw, ":");
                  GameMidlet.serverNames[idx] = parts[0];
                  GameMidlet.serverHosts[idx] = parts[1];
                  GameMidlet.serverPorts[idx] = Short.parseShort(parts[2]);
                  GameMidlet.serverFlags[idx] = Byte.parseByte(parts[3]);
                  GameMidlet.serverIds[idx] = idx;
                } 
                GameMidlet.applyServerList();
                ResourceLoader.load();
                GameScreen.initialize();
                GameScreen.loginScreen.start();
                // The loop stops only after every startup call above has returned without
                // throwing.
                running = false;
              } catch (Exception e) {
                GameScreen.showError("Lỗi load danh sách server");
              } 
            } else {
              GameScreen.showError(NetHelper.readLine(in));
            } 
          } finally {
            // Errors from close are ignored, so they do not show the connection error.
            if (conn != null)
              try {
                conn.close();
              } catch (Exception e) {} 
          } 
        } catch (Exception e) {
          e.printStackTrace();
          GameScreen.showError("Không thể kết nối tới server");
        } 
      } catch (Exception e) {}
    } 
  }
}
