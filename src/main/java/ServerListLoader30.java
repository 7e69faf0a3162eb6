/*
 * Keeps connecting to a fixed host and port until a server list is received and parsed, then hands
 * control to game startup. Each pass waits, opens a socket, writes the handshake and reads a
 * status line; "1" means success, and anything else makes the next line an error message to
 * display. On success it reads an info line, a count-prefixed block of lines, a trailing line, a
 * comma-separated server list and a comma-separated address line. These go into ListStore.entries,
 * addresses and the parallel server arrays in GameMidlet. The static running flag must be set true
 * by the caller and is cleared only after every startup call succeeds.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader30 {

    public int retryCount;
    public ServerListLoader27[] entryCache;
    public ServerListLoader27[] secondaryEntryCache;

    /** Ch\u1ea1y load cho t\u1edbi khi nh\u1eadn \u0111\u01b0\u1ee3c danh s\u00e1ch server */
    public static void runLoop() {
        String host = "203.0.113.10";
        int port = 8080;

        // Only the assignment near the end of the success path clears running, so every failure
        // leads to another attempt; because running starts false, a caller that never sets it gets
        // an immediate return.
        while (running) {
            try {
                // The logo appears only until the first handshake has been written, because
                // handshakeSent is never reset here.
                if (!ServerListLoader30.handshakeSent) {
                    GameScreen.showTimedLogo();
                }

                // Every attempt waits 3120 ms first, including the very first one and each retry.
                Thread.sleep(3120);

                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    ServerListLoader30.responseOk = false;
                    try {
                        OutputStream os = socket.getOutputStream();
                        InputStream is = socket.getInputStream();

                        // Each new connection starts with the handshake.
                        if (!ServerListLoader30.responseOk) {
                            NetHelper.writeLine(os, Protocol.handshake);
                            ServerListLoader30.handshakeSent = true;
                        }

                        // Trimming means "1" followed by spaces or a carriage return still counts
                        // as success.
                        String status = NetHelper.readLine(is).trim();
                        ServerListLoader30.responseOk = status.equals("1");

                        if (!ServerListLoader30.responseOk) {
                            String errorMessage = NetHelper.readLine(is);
                            GameScreen.showError(errorMessage);
                        } else {
                            String info = NetHelper.readLine(is);
                            // The count sets how many following lines form the block; with 3 and
                            // lines a, b, c the stored text is "a\nb\nc\n". A non-numeric count
                            // throws, which reaches the outer catch and shows the connection
                            // error.
                            int lineCount = Integer.parseInt(NetHelper.readLine(is));
                            StringBuffer listBuf = new StringBuffer();
                            for (int i = 0; i < lineCount; i++) {
                                String line = NetHelper.readLine(is);
                                listBuf.append(line).append("\n");
                            }

                            String last = NetHelper.readLine(is);
                            // These stores and addresses are cleared first, so a retry after a
                            // parse failure does not append a second set.
                            ListStore.entries.removeAllElements();
                            ServerListLoader30.addresses.removeAllElements();
                            // Entry order is fixed: index 0 is the info line, 1 the joined block,
                            // 2 the trailing line.
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(listBuf.toString());
                            ListStore.entries.addElement(last);

                            String serverList = NetHelper.readLine(is);  // danh s\u00e1ch server ri\u00eang
                            String addressLine = NetHelper.readLine(is);
                            String[] tokens = NetHelper.split(addressLine, ",");
                            for (int i = 0; i < tokens.length; i++) {
                                // Tokens are trimmed, so "x, y" stores "x" and "y".
                                ServerListLoader30.addresses.addElement(tokens[i].trim());
                            }

                            // ---- Ho\u00e0n t\u1ea5t load qua m\u1ea1ng, chu\u1ea9n b\u1ecb UI v\u00e0 d\u1eef li\u1ec7u ----
                            GameScreen.pendingScreen = null;

                            try {
                                // Each entry reads name:host:port:flag, e.g. "Alpha:h1:5000:1"
                                // gives port 5000 and flag 1; a port above 32767 or a flag outside
                                // -128..127 throws, shows the list error, and the loop retries
                                // with running still true.
                                String[] servers = NetHelper.split(serverList, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];

                                for (int i = 0; i < servers.length; i++) {
                                    String[] fields = NetHelper.split(servers[i].trim(), ":");
                                    GameMidlet.serverNames[i] = fields[0];
                                    GameMidlet.serverHosts[i] = fields[1];
                                    GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                                    // Ids are just list positions, 0 to n-1.
                                    GameMidlet.serverIds[i] = i;
                                }

                                // Ti\u1ebfp t\u1ee5c kh\u1edfi t\u1ea1o ph\u1ea7n c\u00f2n l\u1ea1i
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // The loop stops only after the finally block has closed this
                                // socket.
                                ServerListLoader30.running = false;
                            } catch (Exception e) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        if (socket != null) {
                            try {
                                // Close errors are swallowed so they cannot trigger the connection
                                // error message.
                                socket.close();
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any I/O or parse failure not caught inside lands here; the loop then retries
                    // after the usual pause.
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public static boolean running = false;

    /**
     * Holds whether the most recent status line equalled "1".
     */
    public static boolean responseOk = false;

    public static StringList addresses = new StringList();

	/**
	 * Set once the first handshake has been written; it stays set across retries.
	 */
	public static boolean handshakeSent = false;
}
