/*
 * Repeatedly connects to a fixed server until one full load succeeds, then fills shared static
 * lists and GameMidlet's server arrays and starts the login screen. connectAndLoad loops only
 * while running is true, so the caller must set running first. Each attempt waits, opens a socket,
 * sends the handshake and reads a status line. Any status other than "1" reads one error line and
 * retries. After that come a title, a counted block of lines, a footer, a server table and an
 * address line. getValue separately reads the needed field of the holder entry at selectedIndex.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class PendingEntry {

    /**
     * Index into holder.entries that getValue reads; an out-of-range value or a null holder throws
     * there.
     */
    public int selectedIndex;

    public Candidate items;

    public Unit connection;

    public EntryHolder holder;

    public boolean connected;

    /**
     * The loop runs only while this is true, and it is cleared only after the login screen starts.
     */
    public static boolean running;

    public static boolean responseOk;

    /**
     * Trimmed comma-separated items from the address line, cleared and refilled on each attempt
     * that gets past the status check.
     */
    public static StringList addresses;

    /**
     * Set after the first handshake write and never reset here, so the timed logo shows only on
     * attempts before the first handshake.
     */
    public static boolean handshakeSent;

    static {
        // Created up front so the first removeAllElements call has a non-null list.
        addresses = new StringList();
    }

    public int getValue() {
        return holder.entries[selectedIndex].needed;
    }

    public static void connectAndLoad() {
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // Every attempt, the first included, waits 3120 ms; an interrupt lands in the
                // outermost catch and the loop goes on.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    responseOk = false;
                    try {
                        OutputStream output = socket.getOutputStream();
                        InputStream input = socket.getInputStream();
                        // Each new connection starts with the handshake.
                        if (!responseOk) {
                            NetHelper.writeLine(output, Protocol.handshake);
                            handshakeSent = true;
                        }
                        // Trimming lets a status with trailing whitespace, such as "1 ", still
                        // match.
                        String status = NetHelper.readLine(input).trim();
                        responseOk = status.equals("1");
                        if (!responseOk) {
                            String error = NetHelper.readLine(input);
                            GameScreen.showError(error);
                            // The finally block closes the socket before the loop waits and
                            // reconnects.
                            continue;
                        }
                        String title = NetHelper.readLine(input);
                        // A non-numeric count throws and falls to the outer catch, which shows the
                        // connection error; zero leaves lines empty.
                        int lineCount = Integer.parseInt(NetHelper.readLine(input));
                        StringBuffer lines = new StringBuffer();
                        for (int i = 0; i < lineCount; i++) {
                            lines.append(NetHelper.readLine(input)).append("\n");
                        }
                        String footer = NetHelper.readLine(input);
                        // Title, lines and footer are appended in this order as three
                        // consecutive elements.
                        ListStore.entries.removeAllElements();
                        addresses.removeAllElements();
                        ListStore.entries.addElement(title);
                        ListStore.entries.addElement(lines.toString());
                        ListStore.entries.addElement(footer);
                        String serverTable = NetHelper.readLine(input);
                        String addressLine = NetHelper.readLine(input);
                        String[] addressParts = NetHelper.split(addressLine, ",");
                        for (int i = 0; i < addressParts.length; i++) {
                            addresses.addElement(addressParts[i].trim());
                        }
                        // Cleared before the server table is parsed, whether or not parsing
                        // succeeds.
                        GameScreen.pendingScreen = null;
                        try {
                            // each entry has the form name:value:short:byte
                            String[] servers = NetHelper.split(serverTable, ",");
                            GameMidlet.serverNames = new String[servers.length];
                            GameMidlet.serverHosts = new String[servers.length];
                            GameMidlet.serverPorts = new short[servers.length];
                            GameMidlet.serverFlags = new byte[servers.length];
                            GameMidlet.serverIds = new int[servers.length];
                            for (int i = 0; i < servers.length; i++) {
                                // Each entry needs at least four colon-separated fields. Fewer
                                // fields, or a port or flag outside short or byte range such as
                                // 70000, throw into the catch below. For example "A:h:80:1" at
                                // position 0 gives name A, host h, port 80, flag 1 and id 0.
                                String[] parts = NetHelper.split(servers[i].trim(), ":");
                                GameMidlet.serverNames[i] = parts[0];
                                GameMidlet.serverHosts[i] = parts[1];
                                GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
                                GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
                                GameMidlet.serverIds[i] = i;
                            }
                            // The arrays are replaced before the loop, so a parse failure leaves
                            // them partly filled, and this call is skipped.
                            GameMidlet.applyServerList();
                            ResourceLoader.load();
                            GameScreen.initialize();
                            GameScreen.loginScreen.start();
                            // Only a fully successful load clears running; any error leaves the
                            // loop retrying, and each retry fills ListStore.entries and addresses
                            // anew.
                            running = false;
                        } catch (Exception ex) {
                            GameScreen.showError("Lỗi load danh sách server");
                        }
                    } finally {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception e) {}
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {
                // ignored; the loop retries while running is set
            }
        }
    }
}
