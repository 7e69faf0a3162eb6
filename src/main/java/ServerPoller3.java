/*
 * Polls a server until it delivers a usable startup configuration, then hands control to the game.
 * pollServer loops while the static running flag is true; running must be set before the call, and
 * only a fully parsed server table clears it. Each pass waits, connects, sends the handshake, and
 * reads a fixed sequence of lines. It fills ListStore.entries, addresses and the GameMidlet server
 * arrays in that order. Any failure shows an error and the loop retries on the next pass.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerPoller3 {

    public static boolean running;
    public static boolean handshakeSent = false;

    /**
     * Trimmed entries from the comma-separated address line, cleared and refilled on each "1"
     * status.
     */
    public static StringList addresses = new StringList();

    /**
     * True only after the latest status line was exactly "1".
     */
    public static boolean responseOk = false;

    public String serverHost;
    public int serverPort;
    public int readTimeout;
    public int timeoutMillis;
    public int retryCount;
    public String[][] cachedEntries;

    public static void pollServer() {
        while (running) {
            try {
                if (!handshakeSent) {
                    // The logo shows until a handshake has been sent at least once.
                    GameScreen.showTimedLogo();
                }

                // Fixed pause before every attempt, including retries after errors.
                Thread.sleep(3120L);

                String host = "203.0.113.10";
                int port = 8080;

                try {
                    // Open socket connection
                    SocketClient socket = NetHelper.openConnection(host, port);
                    responseOk = false;

                    try {
                        OutputStream out = socket.getOutputStream();
                        InputStream in = socket.getInputStream();

                        if (!responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            handshakeSent = true;
                        }

                        // Status line: "1" = proceed, otherwise a message follows
                        String status = NetHelper.readLine(in).trim();
                        responseOk = status.equals("1");

                        if (!responseOk) {
                            GameScreen.showError(NetHelper.readLine(in));
                            // The finally block still closes the socket before the next pass.
                            continue;
                        }

                        String info = NetHelper.readLine(in);

                        // Read a counted block of lines
                        int lineCount = Integer.parseInt(NetHelper.readLine(in));
                        StringBuffer lines = new StringBuffer();
                        for (int i = 0; i < lineCount; i++) {
                            lines.append(NetHelper.readLine(in)).append("\n");
                        }

                        String last = NetHelper.readLine(in);

                        // Three entries are added per "1" status, in this order, replacing those
                        // of earlier attempts, as does addresses below.
                        ListStore.entries.removeAllElements();
                        addresses.removeAllElements();
                        ListStore.entries.addElement(info);
                        ListStore.entries.addElement(lines.toString());
                        ListStore.entries.addElement(last);

                        // The server table and address line are read after the entries are stored,
                        // so a read failure here leaves the new entries and an emptied addresses
                        // list in place.
                        String serverTable = NetHelper.readLine(in);
                        String addressLine = NetHelper.readLine(in);
                        String[] addressParts = NetHelper.split(addressLine, ",");

                        for (int i = 0; i < addressParts.length; i++) {
                            addresses.addElement(addressParts[i].trim());
                        }

                        // Parse the server list: comma-separated entries, each colon-separated
                        GameScreen.pendingScreen = null;
                        try {
                            String[] servers = NetHelper.split(serverTable, ",");

                            GameMidlet.serverNames = new String[servers.length];
                            GameMidlet.serverHosts = new String[servers.length];
                            GameMidlet.serverPorts = new short[servers.length];
                            GameMidlet.serverFlags = new byte[servers.length];
                            GameMidlet.serverIds = new int[servers.length];

                            for (int i = 0; i < servers.length; i++) {
                                // Each entry must be name:host:port:flag. "Alpha:h:1234:0" gives
                                // name "Alpha", port 1234 and flag 0. Fewer than four parts throws
                                // ArrayIndexOutOfBoundsException, and a port above 32767 fails
                                // Short.parseShort; both go to the catch below.
                                String[] parts = NetHelper.split(servers[i].trim(), ":");

                                GameMidlet.serverNames[i] = parts[0];
                                GameMidlet.serverHosts[i] = parts[1];
                                GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
                                GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
                                // Ids are simply the entry's position in the table.
                                GameMidlet.serverIds[i] = i;
                            }

                            // These start-up steps run only after every entry parsed, in this
                            // order.
                            GameMidlet.applyServerList();
                            ResourceLoader.load();
                            GameScreen.initialize();
                            GameScreen.loginScreen.start();
                            // Ends the loop; the socket is still closed by the finally block.
                            running = false;
                        } catch (Exception e) {
                            GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
                        }
                    } finally {
                        // Close connection

                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception closeErr) {
                                // Ignore close errors
                            }
                        }
                    }

                } catch (Exception e) {
                    // Socket, read and parse errors outside the inner catch end up here.
                    e.printStackTrace();
                    GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
                }
            } catch (Exception e) {

            }
        }
    }
}
