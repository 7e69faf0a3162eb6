import java.io.InputStream;
import java.io.OutputStream;

public final class ServerSync5 {

    /**
     * Keeps syncLoop retrying while true; it is cleared only after the server list has loaded and
     * the login screen has started.
     */
    public static boolean running;
    public static boolean responseOk;
    /**
     * Holds the trimmed comma-separated ids from the last successful reply; it is cleared and
     * refilled on each success.
     */
    public static StringList addresses;

    static {
        addresses = new StringList();
    }
    /**
     * Stays false until a handshake line has been written, so the timed logo is shown before each
     * attempt up to that point.
     */
    public static boolean handshakeSent;
    public int icon;
    public String selectedIndex;
    public byte instance;
    public ServerConnector7[] icons2;
    public String[] deviceId;
    public int running3;
    public int items;

    /**
     * Each pass waits, connects, sends the handshake and reads the reply; any failure leaves
     * running set, so the pass repeats.
     */
    public static void syncLoop() {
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
                    // Reset before each exchange so a failed earlier attempt cannot carry over as
                    // success.
                    responseOk = false;
                    try {
                        OutputStream os = socket.getOutputStream();
                        InputStream is = socket.getInputStream();
                        if (!responseOk) {
                            NetHelper.writeLine(os, Protocol.handshake);
                            handshakeSent = true;
                        }
                        // A first line of "1" means success. Any other value means the next line
                        // is an error message, and `responseOk` stays false so the handshake is sent
                        // again on the next try.
                        responseOk = NetHelper.readLine(is).trim().equals("1");
                        if (!responseOk) {
                            GameScreen.showError(NetHelper.readLine(is));
                        } else {
                            // Reply order is fixed: address, a line count, that many lines,
                            // last, the server list, then comma-separated ids.
                            String info = NetHelper.readLine(is);
                            // The count decides how many following lines are joined; for "2" with
                            // lines "a" and "b" the stored text is "a\nb\n".
                            int lineCount = Integer.parseInt(NetHelper.readLine(is));
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < lineCount; i++) {
                                sb.append(NetHelper.readLine(is)).append("\n");
                            }
                            String last = NetHelper.readLine(is);
                            // Both lists are cleared only after the header lines have been read,
                            // so a read failure before this point leaves earlier contents
                            // untouched.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(sb.toString());
                            ListStore.entries.addElement(last);
                            // The server table is read before the id line, matching the reply
                            // order; it is parsed only after the ids are stored.
                            String serverTable = NetHelper.readLine(is);
                            String[] addressParts = NetHelper.split(NetHelper.readLine(is), ",");
                            for (int i = 0; i < addressParts.length; i++) {
                                addresses.addElement(addressParts[i].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {
                                // each entry: name:address:port:flag
                                String[] servers = NetHelper.split(serverTable, ",");
                                // All five arrays share one length and index, so entry i of each
                                // describes the same server.
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];
                                for (int i = 0; i < servers.length; i++) {
                                    // An entry such as "alpha:host:7000:1" gives name "alpha",
                                    // host "host", port 7000 and flag 1; an entry with fewer than
                                    // four parts or a port outside the short range throws and
                                    // lands in the catch below.
                                    String[] parts = NetHelper.split(servers[i].trim(), ":");
                                    GameMidlet.serverNames[i] = parts[0];
                                    GameMidlet.serverHosts[i] = parts[1];
                                    GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
                                    // Ids are just positions in the received list, not values sent
                                    // by the server.
                                    GameMidlet.serverIds[i] = i;
                                }
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // Set only after every loading step has returned, so a failure in
                                // any of them keeps the loop retrying.
                                running = false;
                            } catch (Exception e) {
                                // Parsing or loading errors end up here; running stays true and
                                // the whole connect and handshake sequence runs again after the
                                // next delay.
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        // Runs on success and on failure, so each pass closes its own connection
                        // before the next one opens.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                } catch (Exception e) {
                    // Connection and read errors are reported here and the loop then tries again.
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception ex) {
            }
        }
    }
}
