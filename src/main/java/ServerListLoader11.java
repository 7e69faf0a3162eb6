/*
 * Polls a fixed server in a loop until it delivers a usable server list, then hands control to the
 * game's startup sequence. refreshServerList runs while the static running flag is true. Each pass
 * waits, connects, sends the handshake and reads a status line, then text blocks for ListStore, an
 * address list and a server table. The table is parsed into GameMidlet's parallel arrays, startup
 * proceeds and running is cleared, which ends the loop. A failure shows an error and the next pass
 * tries again.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader11 {
    public String serverHost = "";
    public Route session;
    public int serverPort;
    public int pendingCount;
    /**
     * refreshServerList loops only while this is true; this class clears it only after a full
     * successful load.
     */
    public static boolean running;
    public static boolean responseOk;
    public static StringList addresses = new StringList();
    /**
     * Stays true once the first handshake has been written, so the logo is shown only on passes
     * before that.
     */
    public static boolean handshakeSent;

    public static void refreshServerList() {
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // Every pass, including the first, waits about 3.1 seconds before connecting; an
                // interruption lands in the outermost catch and the loop simply continues.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;

                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    responseOk = false;
                    OutputStream out = null;

                    try {
                        out = socket.getOutputStream();
                        InputStream in = socket.getInputStream();

                        // The handshake goes out on each new connection.
                        if (!responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            handshakeSent = true;
                        }

                        // Only an exact "1" after trimming counts as success; any other status is
                        // followed by one error line, which is shown to the user.
                        responseOk = NetHelper.readLine(in).trim().equals("1");
                        if (!responseOk) {
                            String error = NetHelper.readLine(in);
                            GameScreen.showError(error);
                        } else {
                            String info = NetHelper.readLine(in);
                            // A non-numeric count throws outside the inner try, so it is reported
                            // by the connection-error handler instead of the list-load one.
                            int lineCount = Integer.parseInt(NetHelper.readLine(in));
                            StringBuffer buffer = new StringBuffer();

                            // Each line gets a trailing newline: a count of 2 with lines a and b
                            // yields "a\nb\n", and a count of 0 yields an empty string.
                            for (int i = 0; i < lineCount; i++) {
                                buffer.append(NetHelper.readLine(in)).append("\n");
                            }

                            String last = NetHelper.readLine(in);
                            // Both lists are emptied before refilling, so a retry never stacks old
                            // entries; ListStore ends with exactly three items in this order:
                            // info, the joined block, last.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(buffer.toString());
                            ListStore.entries.addElement(last);

                            String serverTable = NetHelper.readLine(in);
                            String addressLine = NetHelper.readLine(in);
                            String[] addressParts = NetHelper.split(addressLine, ",");

                            for (int j = 0; j < addressParts.length; j++) {
                                addresses.addElement(addressParts[j].trim());
                            }

                            GameScreen.pendingScreen = null;

                            try {
                                String[] servers = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];

                                // each entry is "name:value:short:byte"; the index is advanced in the last assignment
                                for (int k = 0; k < servers.length; ) {
                                    String[] fields = NetHelper.split(servers[k].trim(), ":");
                                    GameMidlet.serverNames[k] = fields[0];
                                    GameMidlet.serverHosts[k] = fields[1];
                                    // The third field must fit in a short (up to 32767) and the
                                    // fourth in a byte, or parsing throws and the list-load error
                                    // is shown; an entry with fewer than four fields fails the
                                    // same way.
                                    GameMidlet.serverPorts[k] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[k] = Byte.parseByte(fields[3]);
                                    // The index is stored before it is incremented, so ids run 0,
                                    // 1, 2 and each matches its entry's position.
                                    GameMidlet.serverIds[k] = k++;
                                }

                                // These startup steps run only after every entry has parsed;
                                // running is cleared last, so if any step throws, the loop keeps
                                // retrying.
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
                        // The socket is closed whether the exchange succeeded or threw.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception ignored) {
            }
        }
    }
}
