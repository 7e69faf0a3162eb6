/*
 * Polls one fixed server on a loop until it hands back a usable server list, then starts the
 * game's login flow. Each pass sleeps, opens a connection, sends the handshake and reads a
 * line-based reply: a status line, then either an error message or a block of list data. The
 * shared static flags tie the loop together: running keeps it going, and responseOk holds the
 * latest status. The caller must set running to true before calling pollServer, or the loop never
 * starts.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerSync4
{
    public int pendingCount;
    public int retryCount;
    public int errorCount;
    public int lastCount;
    /**
     * Cleared in the shown code only after the server list parses and the game screens start,
     * which ends the polling loop.
     */
    public static boolean running;
    /**
     * True only when the first reply line, trimmed, equals "1". It is reset to false on each new
     * connection.
     */
    public static boolean responseOk;
    /**
     * Holds the trimmed, comma-separated values from the reply's last line. It is emptied before
     * each refill.
     */
    public static StringList addresses = new StringList();
    public static boolean handshakeSent;

    /**
     * Blocks the calling thread until running is false. Any failing attempt shows an error and the
     * next pass retries.
     */
    public static void pollServer() {
        while (ServerSync4.running) {
            try {
                // handshakeSent is set only after a handshake is written, so the logo shows only on
                // attempts before that.
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }

	            // The delay also comes before the first attempt, so each try starts at least 3120
	            // ms after the previous one.
	            Thread.sleep(3120L);
	            
	            final String host = "203.0.113.10";
	            final int port = 8080;

                try {
                    final SocketClient socket = NetHelper.openConnection(host, port);
                    ServerSync4.responseOk = false;
                    try {
                        final OutputStream os = socket.getOutputStream();
                        final InputStream is = socket.getInputStream();
                        // the handshake is sent on each new connection
                        if (!ServerSync4.responseOk) {
                            NetHelper.writeLine(os, Protocol.handshake);
                            handshakeSent = true;
                        }
                        // If the status is not "1", the next line carries the message to show.
                        ServerSync4.responseOk = NetHelper.readLine(is).trim().equals("1");
                        if (!ServerSync4.responseOk) {
                            GameScreen.showError(NetHelper.readLine(is));
                        }
                        else {
                            final String info = NetHelper.readLine(is);
                            // The count line gives how many lines follow. For a count of 2 with
                            // lines "a" and "b", the result is "a\nb\n", and a count of 0 gives an
                            // empty string. A non-numeric count throws, and the catch at 102
                            // handles it.
                            final int count = Integer.parseInt(NetHelper.readLine(is));
                            final StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < count; ++i) {
                                sb.append(NetHelper.readLine(is)).append("\n");
                            }
                            final String last = NetHelper.readLine(is);
                            // These three entries are always appended in this order. A retry after
                            // a failed server-list parse replaces them, and the addresses.
                            ListStore.entries.removeAllElements();
                            ServerSync4.addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(sb.toString());
                            ListStore.entries.addElement(last);
                            // The server table is read before the address line but is parsed only
                            // after the addresses are stored.
                            final String serverTable = NetHelper.readLine(is);
                            final String[] addressParts = NetHelper.split(NetHelper.readLine(is), ",");
                            for (int i = 0; i < addressParts.length; ++i) {
                                ServerSync4.addresses.addElement(addressParts[i].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {
                                // entries are "name:host:port:kind"
                                final String[] serverEntries = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[serverEntries.length];
                                GameMidlet.serverHosts = new String[serverEntries.length];
                                GameMidlet.serverPorts = new short[serverEntries.length];
                                GameMidlet.serverFlags = new byte[serverEntries.length];
                                GameMidlet.serverIds = new int[serverEntries.length];
                                for (int i = 0; i < serverEntries.length; ++i) {
                                    final String[] parts = NetHelper.split(serverEntries[i].trim(), ":");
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
                                ServerSync4.running = false;
                            }
                            catch (Exception e3) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    }
                    finally {
                        if (socket != null) {
                            try {
                                socket.close();
                            }
                            catch (Exception ex2) {}
                        }
                    }
                }
                catch (Exception e4) {
                    e4.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            }
            catch (Exception ex) {}
        }
    }
}
