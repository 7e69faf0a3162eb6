/*
 * Polls a game server in a loop until it delivers a usable server list, then hands off to resource
 * loading and the login screen. Each pass sleeps, opens a socket, writes the handshake and reads a
 * fixed sequence of lines: a status flag, an info line, a counted block of lines, a last line, a
 * server table and an address list. The results are shared through static fields of ListStore,
 * GameMidlet and ServerSync itself, and the instance constructor only records a set of values with
 * a creation timestamp.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerSync {

    public String label = "";

    public byte level;

    public short code;

    public short size;

    public int index = -1;

    public String title = "";

    public StringList pending = new StringList();

    public int count = -1;

    public int total = -1;

    public long startTime;

    /**
     * Shared by every caller: pollServer keeps looping while this is true and clears it itself
     * once the server list loads.
     */
    public static boolean running;
    public static boolean responseOk;
    public static StringList addresses = new StringList();
    public static boolean handshakeSent;

    public ServerSync(
        String label,
        byte level,
        short code,
        short size,
        int index,
        String title,
        StringList pending,
        int count,
        int total) {
        this.label       = label;
        this.code        = code;
        this.size        = size;
        this.index       = index;
        this.title       = title;
        this.pending     = pending;
        this.count       = count;
        this.total       = total;
        // Stamps the creation time in milliseconds, the only value the constructor derives rather
        // than copying from an argument.
        this.startTime   = System.currentTimeMillis();
        this.level       = level;
    }

    public static void pollServer() {
        // Failed or rejected attempts leave running true, so the loop retries after the next
        // sleep.
        while (running) {
            try {
                if (!handshakeSent) {
                    // The logo is shown on every pass until the handshake has been written once.
                    GameScreen.showTimedLogo();
                }

                // Waits 3120 ms before each attempt, so a failing server is retried about every
                // three seconds plus connection time.
                Thread.sleep(3120L);

                String host = "203.0.113.10";

                int port = 8080;

                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    ServerSync.responseOk = false;

                    try {
                        OutputStream outputStream = socket.getOutputStream();
                        InputStream inputStream = socket.getInputStream();

                        // The handshake is sent on each new connection
                        if (!ServerSync.responseOk) {
                            NetHelper.writeLine(outputStream, Protocol.handshake);
                            ServerSync.handshakeSent = true;
                        }

                        // Only a status line equal to "1" after trimming counts as success, so for
                        // example " 1 " passes but "ok" fails.
                        ServerSync.responseOk = NetHelper.readLine(inputStream).trim().equals("1");

                        if (ServerSync.responseOk) {
                            String info = NetHelper.readLine(inputStream);
                            // A non-numeric count throws NumberFormatException, which the outer
                            // catch reports as a connection error after the finally block closes
                            // the socket.
                            int count = Integer.parseInt(NetHelper.readLine(inputStream));

                            StringBuffer listBuffer = new StringBuffer();

                            for (int i = 0; i < count; i++) {
                                listBuffer.append(NetHelper.readLine(inputStream)).append("\n");
                            }

                            String last = NetHelper.readLine(inputStream);

                            // Clearing first leaves ListStore.entries with exactly three elements
                            // in order: the info line, the counted lines each ending in a newline,
                            // and the last line.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(listBuffer.toString());
                            ListStore.entries.addElement(last);

                            String serverTable = NetHelper.readLine(inputStream);
                            String addressLine = NetHelper.readLine(inputStream);

                            // Each comma-separated address is trimmed, so "a, b" stores "a" and
                            // "b".
                            String[] hashParts = NetHelper.split(addressLine, ",");

                            for (int i = 0; i < hashParts.length; i++) {
                                addresses.addElement(hashParts[i].trim());
                            }

                            GameScreen.pendingScreen = null;

                            try {
                                // Each entry has the form key:value:short:byte
                                String[] entries = NetHelper.split(serverTable, ",");

                                GameMidlet.serverNames = new String[entries.length];
                                GameMidlet.serverHosts = new String[entries.length];
                                GameMidlet.serverPorts = new short[entries.length];
                                GameMidlet.serverFlags = new byte[entries.length];
                                GameMidlet.serverIds = new int[entries.length];

                                // For example, the entry "main:host:8080:1" at position 0 gives
                                // name "main", host "host", port 8080, flag 1 and id 0; fewer than
                                // four parts or a bad number throws and jumps to the list error.
                                for (int j = 0; j < entries.length; j++) {
                                    String[] parts = NetHelper.split(entries[j].trim(), ":");

                                    GameMidlet.serverNames[j] = parts[0];
                                    GameMidlet.serverHosts[j] = parts[1];
                                    GameMidlet.serverPorts[j] = Short.parseShort(parts[2]);
                                    GameMidlet.serverFlags[j] = Byte.parseByte(parts[3]);
                                    GameMidlet.serverIds[j] = j;
                                }

                                // Order matters: the parsed arrays must be in place before they
                                // are applied, resources are loaded before the screen is
                                // initialized, and the login screen starts last.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();

                                // Reached only when every step above succeeds; otherwise running
                                // stays true and the whole exchange is repeated.
                                ServerSync.running = false;
                            } catch (Exception e) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        } else {
                            // On a rejected handshake the server's next line is shown as the error
                            // text and the loop tries again.
                            String message = NetHelper.readLine(inputStream);
                            GameScreen.showError(message);
                        }
                    } finally {
                        // The socket is closed whether the exchange succeeded, was rejected or
                        // threw, and any error from close is ignored.
                        if (socket != null) {
                            try { socket.close(); } catch (Exception ex) {}
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {}
        }
    }
}
