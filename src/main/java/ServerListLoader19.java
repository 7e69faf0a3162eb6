/*
 * Polls a fixed server until it sends a server list, then hands the parsed list to the game and
 * stops. connectLoop runs only while the static running flag is true, so a caller must set it
 * first. Each pass waits about 3.12 seconds, connects, sends the handshake and reads a status
 * line. On success it fills ListStore.entries and addresses, parses the server table into
 * GameMidlet's parallel arrays and starts the login screen; any failure shows an error and the
 * loop tries again.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader19 {

    public StringList firstBuffer = new StringList();
    public StringList secondBuffer = new StringList();
    /**
     * Keeps connectLoop cycling; it is cleared only after the server list is applied without
     * error.
     */
    public static boolean running = false;
    public static boolean responseOk = false;
    public static StringList addresses = new StringList();
    /**
     * Set on the first handshake write and never cleared here, so the logo shows only on passes
     * before any handshake was sent.
     */
    public static boolean handshakeSent = false;

    public ServerListLoader19(StringList firstBuffer, StringList secondBuffer) {
        this.firstBuffer = firstBuffer;
        this.secondBuffer = secondBuffer;
    }

    public static void connectLoop() {
        while (running) {
            // Anything escaping the inner handler, including an interrupted sleep, is swallowed
            // and the loop continues while running is true.
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // The delay runs on every pass, including the first, and also spaces out retries
                // after a failure.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient connection = NetHelper.openConnection(host, port);
                    responseOk = false;
                    try {
                        OutputStream outputStream = connection.getOutputStream();
                        InputStream inputStream = connection.getInputStream();
                        // Each new connection starts with the handshake.
                        if (!responseOk) {
                            NetHelper.writeLine(outputStream, Protocol.handshake);
                            handshakeSent = true;
                        }
                        // A reply of "1" means the server data follows; anything else is followed by an error message
                        responseOk = NetHelper.readLine(inputStream).trim().equals("1");
                        if (!responseOk) {
                            GameScreen.showError(NetHelper.readLine(inputStream));
                        } else {
                            String info = NetHelper.readLine(inputStream);
                            // A non-numeric count throws NumberFormatException, which is reported
                            // as a connection error. Each body line gets a trailing newline, so
                            // count 2 with lines a and b gives "a\nb\n", and count 0 gives an
                            // empty body.
                            int lineCount = Integer.parseInt(NetHelper.readLine(inputStream));
                            StringBuffer body = new StringBuffer();
                            for (int j = 0; j < lineCount; j++) {
                                body.append(NetHelper.readLine(inputStream)).append("\n");
                            }
                            String footer = NetHelper.readLine(inputStream);
                            // Both stores are cleared and refilled before the server table is
                            // parsed, so a later parse failure still leaves them holding this
                            // reply.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(body.toString());
                            ListStore.entries.addElement(footer);
                            String serverTable = NetHelper.readLine(inputStream);
                            String[] addressParts = NetHelper.split(NetHelper.readLine(inputStream), ",");
                            for (int k = 0; k < addressParts.length; k++) {
                                addresses.addElement(addressParts[k].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {
                                // Each entry has the form name:address:short:byte
                                String[] servers = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];
                                for (int i = 0; i < servers.length; i++) {
                                    String[] fields = NetHelper.split(servers[i].trim(), ":");
                                    GameMidlet.serverNames[i] = fields[0];
                                    GameMidlet.serverHosts[i] = fields[1];
                                    // For "Main:host:14444:1" at index 0 this gives name Main,
                                    // port 14444, flag 1 and id 0. A port above 32767 or an entry
                                    // with fewer than four fields throws and is caught below.
                                    GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                                    GameMidlet.serverIds[i] = i;
                                }
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                running = false;
                            } catch (Exception e) {
                                // running stays true here, so the next pass repeats the whole
                                // exchange.
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        // Runs on success and failure alike, so each pass releases its connection;
                        // errors from close are ignored.
                        if (connection != null) {
                            try {
                                connection.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {
            }
        }
    }
}
