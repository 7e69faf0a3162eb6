/*
 * Repeatedly polls one fixed host and port for a server list, then starts the login flow once a
 * list parses. Each pass sleeps, connects, sends the handshake and reads a status line. A status
 * of "1" is followed by a header, a counted body, a trailing line, a server table and an address
 * line, which fill ListStore.entries, addresses and GameMidlet's parallel server arrays. All of
 * this state is static, so running must be true before pollServer is called; the loop stops only
 * after a successful load clears it.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader12 {

    public int initialX;
    public int initialY;
    public int maxRetries = 3;
    public int limit;

    public boolean connected;

    /**
     * Loop condition for pollServer; if it is false at the call, the method returns at once.
     */
    public static boolean running;
    public static boolean responseOk;
    /**
     * Holds the trimmed address tokens from the latest good response; it is cleared and refilled
     * on each one.
     */
    public static StringList addresses = new StringList();
    public static boolean handshakeSent;

    /**
     * limit and initialY both start from y, and connected starts false.
     */
    public ServerListLoader12(int x, int y) {
        initialX = x;
        limit    = y;
        initialY = y;
        connected= false;
    }

    /**
     * Blocks the caller until a list loads; any failed pass shows an error and is retried after
     * the next sleep.
     */
    public static void pollServer() {
        while (running) {
            try {
                // handshakeSent turns true once a request has been sent, so the logo shows only
                // before the first request.
                if (!handshakeSent) {
                   GameScreen.showTimedLogo();

                }


                // The sleep comes before every attempt, including the first, so retries are spaced
                // about 3.1 seconds; an interrupt is swallowed by the outer catch.
                Thread.sleep(3120L);

                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    // Reset for each connection, so the handshake check below always sees false.
                    responseOk = false;
                    try {
                        OutputStream os = socket.getOutputStream();
                        InputStream is = socket.getInputStream();

                        // The request is sent on every pass.
                        if (!responseOk) {
                            NetHelper.writeLine(os, Protocol.handshake);

                            handshakeSent = true;
                        }

                        String statusLine = NetHelper.readLine(is);
                        // Only "1" after trimming counts as ready: " 1\r" passes, "01" does not.
                        responseOk = statusLine.trim().equals("1");

                        if (!responseOk) {
                            // Server not ready: read error and display it.
                            String errorMessage = NetHelper.readLine(is);
                            GameScreen.showError(errorMessage);
                        } else {
                            // Ready: read header and list.
                            String info = NetHelper.readLine(is);
                            // A non-numeric count throws and lands in the catch below, which shows
                            // the connection error; a count of 0 leaves the body empty.
                            int lineCount =
                                    Integer.parseInt(NetHelper.readLine(is));

                            StringBuffer sb = new StringBuffer();
                            // Every line gets a trailing newline, so lines "a" and "b" become
                            // "a\nb\n".
                            for (int i = 0; i < lineCount; i++) {
                                String line2 = NetHelper.readLine(is);
                                sb.append(line2).append('\n');
                            }
                            String last = NetHelper.readLine(is);

                            // Store the header pieces
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            // Stored at indices 0, 1 and 2, in read order: header, body, trailing
                            // line.
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(sb.toString());
                            ListStore.entries.addElement(last);

                            // Server descriptors, comma separated, each "name:host:port:flag"
                            String serverTable = NetHelper.readLine(is);

                            // Comma-separated tokens
                            String addressLine = NetHelper.readLine(is);
                            String[] portTokens = NetHelper.split(addressLine, ",");
                            for (int i = 0; i < portTokens.length; i++) {
                                addresses.addElement(portTokens[i].trim());
                            }

                            GameScreen.pendingScreen = null;

                            // Parse serverTable into parallel arrays
                            try {
                                // "Alpha:h1:7000:1,Beta:h2:7001:0" gives two servers; index 0 is
                                // Alpha, host h1, port 7000, flag 1, id 0. A port over 32767 or
                                // fewer than four fields throws, leaving the new arrays partly
                                // filled.
                                String[] servers = NetHelper.split(serverTable, ",");

                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts= new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds    = new int[servers.length];

                                for (int i = 0; i < servers.length; i++) {
                                    String[] fields = NetHelper.split(servers[i].trim(), ":");
                                   GameMidlet.serverNames[i] = fields[0];
                                   GameMidlet.serverHosts[i] = fields[1];
                                   GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                   GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                                   GameMidlet.serverIds[i]    = i;
                                }

                                // Runs only after every entry parsed; the loop ends once the
                                // finally block closes the socket.
                                GameMidlet.applyServerList();

                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                running = false; // exit loop.
                            } catch (Exception parseEx) {
                                // running stays true here, so the whole request is repeated next
                                // pass.
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        // Close failures are ignored so they cannot raise the connection error.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Covers connect and read failures; running is unchanged, so polling
                    // continues.
                    ex.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception ignored) {
            }
        }
    }
}
