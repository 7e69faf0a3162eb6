/*
 * Repeatedly connects to a fixed master address, sends a handshake and reads a line-based reply
 * until a reply is accepted and the game has loaded. An accepted reply is read in a fixed order:
 * info line, line count, that many lines, a last line, a server table line and an address line.
 * These fill ListStore.entries, addresses and the GameMidlet arrays, then the game is started and
 * running is cleared. Any failure shows a message and the loop tries again after its next wait.
 * The caller must set running to true first, or the loop returns at once.
 */
import java.io.InputStream;
import java.io.OutputStream;

// Polls the master server for the server list. On an accepted reply it stores
// the received entries, fills the GameMidlet host tables and starts the game
// screen; otherwise it shows the server's error message and tries again.

public final class ServerListLoader5 {
    static final String MASTER_HOST = "203.0.113.10";
    static final int    MASTER_PORT = 8080;

    /**
     * Only cleared after every load step below succeeds; while it stays true the loop keeps
     * reconnecting.
     */
    public static boolean running;
    public static boolean responseOk;
    /**
     * Once set, later rounds skip the timed logo.
     */
    public static boolean handshakeSent;

    /**
     * Holds the trimmed pieces of the address line; emptied on each accepted reply before
     * refilling.
     */
    public static StringList addresses = new StringList();
    TextRenderer font;
    public int holdTicks;
    public String label;

    public static void pollServerLoop() {
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // The wait comes before every attempt, including the first, so tries are paced
                // about 3.1 seconds apart.
                Thread.sleep(3120L);
                try {
                    SocketClient socket = NetHelper.openConnection(
                        MASTER_HOST, MASTER_PORT);
                    // Reset on each connection so an earlier accepted reply does not carry over.
                    responseOk = false;
                    try {
                        OutputStream outStream = socket.getOutputStream();
                        InputStream inStream = socket.getInputStream();
                        if (!responseOk) {
                            NetHelper.writeLine(outStream, Protocol.handshake);
                            handshakeSent = true;
                        }
                        String ack = NetHelper.readLine(inStream);
                        // Trimming lets an ack such as "1\r" count as accepted; any other text
                        // means the next line is shown as the error message.
                        responseOk = ack.trim().equals("1");
                        if (!responseOk) {
                            GameScreen.showError(NetHelper.readLine(inStream));
                        } else {
                            String info = NetHelper.readLine(inStream);
                            // A non-numeric count throws, which reaches the connection-error
                            // handler below, and the loop retries.
                            int lineCount = Integer.parseInt(NetHelper.readLine(inStream));
                            StringBuffer buf = new StringBuffer();
                            for (int i = 0; i < lineCount; i++) {
                                // Every line gets a trailing newline, so two lines "a" and "b"
                                // give "a\nb\n"; a count of zero or less gives an empty string.
                                buf.append(NetHelper.readLine(inStream)).append("\n");
                            }
                            String last = NetHelper.readLine(inStream);
                            // Each accepted reply adds these three items in this order, after
                            // removing earlier ones, so a later retry adds no more.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(buf.toString());
                            ListStore.entries.addElement(last);
                            String serverTable = NetHelper.readLine(inStream);
                            String addressLine = NetHelper.readLine(inStream);
                            String[] credsParts = NetHelper.split(addressLine, ",");
                            for (int i = 0; i < credsParts.length; i++) {
                                addresses.addElement(credsParts[i].trim());
                            }
                            // Cleared before the server table is parsed and the game is started.
                            GameScreen.pendingScreen = null;
                            try {
                                // Entries are comma-separated; each one is
                                // colon-separated: name, port, priority, flags.
                                String[] servers = NetHelper.split(serverTable, ",");
                                // All five arrays are replaced and sized to the number of table
                                // entries.
                                GameMidlet.serverNames      = new String[servers.length];
                                GameMidlet.serverHosts      = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags      = new byte[servers.length];
                                GameMidlet.serverIds    = new int[servers.length];
                                for (int i = 0; i < servers.length; i++) {
                                    // By the code below, fields are name, host, port and flags;
                                    // for example "A:h:7000:1" gives name A, host h, port 7000 and
                                    // flags 1.
                                    String[] fields = NetHelper.split(servers[i].trim(), ":");
                                    GameMidlet.serverNames[i]      = fields[0];
                                    GameMidlet.serverHosts[i]      = fields[1];
                                    // A port above 32767 or an entry with fewer than four fields
                                    // throws, which lands in the handler below.
                                    GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[i]      = Byte.parseByte(fields[3]);
                                    // Ids are simply each entry's position in the table.
                                    GameMidlet.serverIds[i]    = i;
                                }
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // If an earlier step throws, running stays true and the loop
                                // reconnects, though the tables may already hold the new values.
                                running = false;
                            } catch (Exception e) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        if (socket != null) {
                            try { socket.close(); } catch (Exception e) { /* ignore */ }
                        }
                    }
                } catch (Exception ex) {
                    // Covers connection failures and malformed reply lines outside the server
                    // table.
                    ex.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {
                // Ignored; the loop tries again while running is set.
            }
        }
    }

    /**
     * Uses the normal font and holds for 20 ticks.
     */
    public ServerListLoader5(String label) {
        font = TextRenderer.normal;
        this.label = label;
        holdTicks = 20;
    }

    /**
     * Stores the given font and label for this instance.
     */
    public ServerListLoader5(String label, TextRenderer font, int holdTicks) {
        this.font = font;
        this.label = label;
        holdTicks = holdTicks;
    }
}
