/*
 * Loads the game server list over a socket and hands it to the rest of the game. refreshServerList
 * loops while running is true, waiting before each attempt, connecting, sending the handshake and
 * then reading a line-based reply. A reply of "1" is followed by an info line, a count, that many
 * text lines, a closing line, a server table line and a comma-separated address line; any other
 * reply is followed by one error line, which is shown. The text goes into ListStore.entries and
 * addresses, the server table goes into the GameMidlet arrays, and running is cleared only after
 * the whole table parses and the login screen starts.
 */
import java.io.InputStream;
import java.io.OutputStream;

// Connects to the list server and loads the list of game servers
public final class ServerListLoader16 {

    public byte[] receiveBuffer;

    public static boolean running;        // true while the server list still has to be loaded
    public static boolean responseOk;      // true once the server accepted the handshake
    /**
     * Holds the trimmed parts of the comma-separated address line; it is cleared and refilled on
     * each accepted reply.
     */
    public static StringList addresses = new StringList();
    /**
     * Set once the handshake has been written; while it is false, each attempt shows the timed
     * logo first.
     */
    public static boolean handshakeSent;

    public ServerListLoader16() {
        new StringList();
        new StringList();
    }

    // Retries until the server list has been loaded
    public static void refreshServerList() {
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // Pauses 3120 ms before every attempt, including the first, so failed attempts
                // repeat at that pace.
                Thread.sleep(3120L);
                String host = "203.0.113.10";

                int port = 8080;
                try {
                    // Connect to server
                    SocketClient socket = NetHelper.openConnection(host, port);
                    responseOk = false;
                    InputStream inputStream = null;
                    try {
                        OutputStream outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();

                        // Send handshake if not sent
                        if (!responseOk) {
                            NetHelper.writeLine(outputStream, Protocol.handshake);
                            handshakeSent = true;
                        }

                        // Read response
                        responseOk = NetHelper.readLine(inputStream).trim().equals("1");

                        if (!responseOk) {
                            // Server returned error
                            String msg = NetHelper.readLine(inputStream);
                            GameScreen.showError(msg);
                        } else {
                            String info = NetHelper.readLine(inputStream);
                            // A count that is not a number makes parseInt throw, which lands in
                            // the connection-level catch, so the loop tries again.
                            int listCount = Integer.parseInt(NetHelper.readLine(inputStream));

                            // Join the following lines into one text block
                            StringBuffer lines = new StringBuffer();
                            // With a count of 3 and lines a, b, c, the block becomes "a\nb\nc\n"
                            // and is stored as one entry; a count of zero or less gives an empty
                            // block.
                            for (int i = 0; i < listCount; i++) {
                                String item = NetHelper.readLine(inputStream);
                                lines.append(item).append("\n");
                            }

                            String last = NetHelper.readLine(inputStream);

                            // Store in ListStore
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            // Readers of ListStore.entries get the info line at index 0, the
                            // joined block at 1 and the closing line at 2.
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(lines.toString());
                            ListStore.entries.addElement(last);

                            // Server entries line, parsed below
                            String serverTable = NetHelper.readLine(inputStream);
                            // The address line follows the server table line in the stream, so
                            // these two reads must stay in this order.
                            String[] addressParts = NetHelper.split(NetHelper.readLine(inputStream), ",");
                            for (int i = 0; i < addressParts.length; i++) {
                                addresses.addElement(addressParts[i].trim());
                            }

                            GameScreen.pendingScreen = null;
                            try {
                                // Each entry is split by ":" -> [name, address, port, flag]
                                String[] serverEntries = NetHelper.split(serverTable, ",");
                                // All five arrays share one length, so index i describes the same
                                // server in each.
                                GameMidlet.serverNames = new String[serverEntries.length];
                                GameMidlet.serverHosts = new String[serverEntries.length];
                                GameMidlet.serverPorts = new short[serverEntries.length];
                                GameMidlet.serverFlags = new byte[serverEntries.length];
                                GameMidlet.serverIds = new int[serverEntries.length];

                                for (int i = 0; i < serverEntries.length; i++) {
                                    // Every entry needs at least four ":"-separated parts. A
                                    // shorter one throws, lands in the catch below and leaves
                                    // running true, so the loop tries again.
                                    String[] parts = NetHelper.split(serverEntries[i].trim(), ":");
                                    GameMidlet.serverNames[i] = parts[0];
                                    GameMidlet.serverHosts[i] = parts[1];
                                    // For example, the entry "Alpha:host1:14444:1" gives name
                                    // Alpha, host host1, port 14444, flag 1 and an id equal to its
                                    // position; a port above 32767 makes parseShort throw and
                                    // sends control to the catch.
                                    GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
                                    GameMidlet.serverIds[i] = i;
                                }
                                // These calls run only after every entry has parsed; if any of
                                // them throws, running stays true and the whole download repeats.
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
                        // Closes the socket whether or not the reply was accepted, and ignores any
                        // failure on close so it does not replace the outcome.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception e) {
                            }
                        }
                    }

                } catch (Exception e) {
                    // Connection and read failures print a trace and show a message while running
                    // stays unchanged, so the loop tries again.
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {
            }
        }
    }
}
