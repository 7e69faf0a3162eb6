/*
 * Connects in a loop to a fixed host, sends a handshake and reads a line-based reply that
 * describes a server list. On acceptance it fills ListStore.entries, the address list and
 * GameMidlet's parallel server arrays, then runs the resource, screen and login startup. The
 * static running flag drives the loop and is cleared only after that whole sequence succeeds, so a
 * failure at any step leads to another attempt after the pause. Rejections and failures are
 * reported through GameScreen.showError.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerSyncClient {

    public int port;

    public String host;

    public ServerSync3[] servers;

    public static boolean running;

    public static boolean responseOk;

    public static StringList addresses = new StringList();

    public static boolean handshakeSent;

    // Repeatedly contacts the server until the server list has been loaded.
    public static void pollServer() {
        // The shown code never sets running to true, so it must already be true when this method
        // is called or the method returns at once.
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // Paces each attempt, including the first; an interruption here lands in the
                // outermost catch, which ignores it, and the loop goes on.
                Thread.sleep(3120);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    responseOk = false;
                    OutputStream os = null;
                    InputStream is = null;
                    try {
                        os = socket.getOutputStream();
                        is = socket.getInputStream();

                        if (!responseOk) {
                            NetHelper.writeLine(os, Protocol.handshake);
                            // Once this is set, later passes no longer show the timed logo.
                            handshakeSent = true;

                        }

                        // The reply starts with a status line, and only "1" counts as accepted.
                        responseOk = NetHelper.readLine(is).trim().equals("1");
                        if (!responseOk) {
                            String serverMessage = NetHelper.readLine(is);
                            GameScreen.showError(serverMessage);
                        } else {

                            // The reply after acceptance must be, in order: host name, a count,
                            // that many connection lines, last, the server table, and a
                            // comma-separated list.
                            String info = NetHelper.readLine(is);
                            // A non-numeric count throws here; the catch around the connection
                            // reports a connection error and the loop retries.
                            int lineCount = Integer.parseInt(NetHelper.readLine(is));

                            StringBuffer lines = new StringBuffer();
                            for (int i = 0; i < lineCount; i++) {
                                // Each line gets a trailing newline, so a count of 2 with lines
                                // "a" and "b" stores "a\nb\n".
                                lines.append(NetHelper.readLine(is)).append("\n");
                            }

                            String last = NetHelper.readLine(is);
                            // Each accepted reply replaces the three entries, so retries add
                            // nothing to what is there.
                            ListStore.entries.removeAllElements();
                            // The addresses are cleared with the entries so that a retry does not
                            // append to an earlier list.
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(lines.toString());
                            ListStore.entries.addElement(last);
                            String serverTable = NetHelper.readLine(is);
                            String[] addressParts = NetHelper.split(NetHelper.readLine(is), ",");
                            for (int i = 0; i < addressParts.length; i++) {
                                // Trimming drops spaces around each part, so "x, y" yields "x" and
                                // "y".
                                addresses.addElement(addressParts[i].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {
                                // Each entry has the form name:value:size:type
                                String[] servers = NetHelper.split(serverTable, ",");
                                // Index j in all five arrays describes the same server entry.
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];

                                for (int j = 0; j < servers.length; ++j) {
                                    String[] fields = NetHelper.split(servers[j].trim(), ":");
                                    GameMidlet.serverNames[j] = fields[0];
                                    GameMidlet.serverHosts[j] = fields[1];
                                    // A non-numeric port, a value above 32767 or an entry with
                                    // fewer than four fields throws; the catch below reports a
                                    // list-loading error, and the loop keeps running so it tries
                                    // again.
                                    GameMidlet.serverPorts[j] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[j] = Byte.parseByte(fields[3]);
                                    // The id is just the entry's position in the table.
                                    GameMidlet.serverIds[j] = j;
                                }

                                // The server list is applied before resources load and the login
                                // screen starts; running is cleared only after all four calls
                                // return, so a failure in any of them leads to a retry.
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
                        if (socket != null) {
                            // Close failures are ignored so they do not replace the outcome
                            // already reported.
                            try {
                                socket.close();
                            } catch (Exception e) {
                            }
                        }

                    }

                } catch (Exception exception1) {
                    // Any failure to connect or read prints the trace and reports an error; the
                    // loop then makes another attempt.
                    exception1.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {
            }
        }
    }

}
