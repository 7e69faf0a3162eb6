/*
 * Keeps a static loop running that connects to a fixed server, reads a line-based reply, and, on
 * success, fills ListStore.entries, the addresses list and the GameMidlet server tables before
 * starting the login screen. runConnectionLoop repeats while running is true, and only a fully
 * parsed reply clears it. Instances only bind a preset from the static presets array, which must
 * be assigned before any constructor call.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerConnector5 {
    public static Preset[] presets;
    public int slotIndex;
    public int delaySeconds;
    public short retryLimit;
    public Preset preset;
    public static boolean running;
    public static boolean responseOk;
    public static StringList addresses = new StringList();
    public static boolean handshakeSent;

    /**
     * Indexes presets directly, so a negative or out-of-range index throws here.
     */
    public ServerConnector5(byte index, int slot, int delayMillis, short limit) {
        preset = presets[index];
        slotIndex = slot;
        // Integer division truncates, so 2500 ms gives 2 seconds.
        delaySeconds = delayMillis / 1000;
        retryLimit = limit;
    }

    /**
     * Each pass waits 3120 ms, then opens, reads and closes one connection. A failure shows an
     * error and the loop tries again.
     */
    public static void runConnectionLoop() {
        while (running) {
            try {
                if (!handshakeSent) GameScreen.showTimedLogo();
                // An interrupt here is swallowed by the outermost catch, so the loop keeps going.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    handshakeSent = false;
                    try {
                        OutputStream out = socket.getOutputStream();
                        InputStream in = socket.getInputStream();
                        if (!handshakeSent) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            // Set once so reconnect attempts skip the timed logo.
                            handshakeSent = true;
                        }
                        // A reply whose first line trims to "1" is success. Any other value means
                        // the next line carries the error text.
                        responseOk = NetHelper.readLine(in).trim().equals("1");
                        if (!responseOk) {
                            GameScreen.showError(NetHelper.readLine(in));
                        } else {
                            String info = NetHelper.readLine(in);
                            // A non-numeric count throws NumberFormatException, which ends up in
                            // the connection-error handler below.
                            int count = Integer.parseInt(NetHelper.readLine(in));
                            // Each of the count lines gets a trailing newline, so lines "a" and
                            // "b" become "a\nb\n".
                            StringBuffer buffer = new StringBuffer();
                            for (int k = 0; k < count; k++) {
                                buffer.append(NetHelper.readLine(in)).append("\n");
                            }
                            String last = NetHelper.readLine(in);
                            // Both lists are cleared before refilling, so entries ends up holding
                            // exactly three items in the order info, joined lines, last.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(buffer.toString());
                            ListStore.entries.addElement(last);
                            // Reads must follow the server's line order: info, count, count lines,
                            // last, server table, then the comma-separated addresses.
                            String serverList = NetHelper.readLine(in);
                            String[] parts = NetHelper.split(NetHelper.readLine(in), ",");
                            for (int m = 0; m < parts.length; m++) {
                                addresses.addElement(parts[m].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {
                                String[] serverEntries = NetHelper.split(serverList, ",");
                                GameMidlet.serverNames = new String[serverEntries.length];
                                GameMidlet.serverHosts = new String[serverEntries.length];
                                GameMidlet.serverPorts = new short[serverEntries.length];
                                GameMidlet.serverFlags = new byte[serverEntries.length];
                                GameMidlet.serverIds = new int[serverEntries.length];
                                int n = 0;
                                // each entry holds four ':'-separated fields
                                while (n < serverEntries.length) {
                                    // Too few fields, a port above 32767 or a flag outside
                                    // -128..127 throws, and the catch below reports the list
                                    // error.
                                    String[] fields = NetHelper.split(serverEntries[n].trim(), ":");
                                    GameMidlet.serverNames[n] = fields[0];
                                    GameMidlet.serverHosts[n] = fields[1];
                                    GameMidlet.serverPorts[n] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[n] = Byte.parseByte(fields[3]);
                                    // The index is taken before n++ runs, so entry 0 gets id 0,
                                    // entry 1 gets id 1, and so on.
                                    GameMidlet.serverIds[n] = n++;
                                }
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // Clearing running only after the login screen starts is what ends
                                // the loop.
                                running = false;
                            } catch (Exception e) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        // Runs on every path, including parse failures, so each attempt releases
                        // its socket before the next sleep.
                        if (socket != null) try { socket.close(); } catch (Exception e) {}
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {}
        }
    }
}
