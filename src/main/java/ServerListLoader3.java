/*
 * Fetches a notice text, an address list and a game server list over a line-based socket exchange,
 * then moves on to the login screen. loadServerList loops while running is true. Each pass waits,
 * connects, sends the handshake and reads a status line. An accepted reply fills
 * ListStore.entries, addresses and the GameMidlet server arrays, and only a fully parsed server
 * list clears running. Separately, onResume counts its calls in ticks and, past a threshold,
 * starts the login or language screen. The static fields are shared by both paths.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader3 extends GameScreen2 {

    public static int ticks;
    /**
     * loadServerList loops only while this is true and sets it false once a server list loads; if
     * it is false on entry, the method returns without connecting.
     */
    public static boolean running;
    public static boolean responseOk;
    public static StringList addresses = new StringList();
    /**
     * Set once the handshake is written, after which later passes skip showTimedLogo.
     */
    public static boolean handshakeSent;

    public final void onResume() {
        // The check runs before the increment, so with ticks starting at 0 the restart
        // happens from the seventh onResume call on, and on every call after that.
        if (ticks > 5) {
            // A negative language index leads to the language screen instead of login; both
            // branches call GameScreen.initialize first.
            if (GameSettings.getLanguageIndex() >= 0) {
                GameScreen.initialize();
                GameScreen.loginScreen.start();
            } else {
                GameScreen.initialize();
                GameScreen.languageScreen.start();
            }
        }
        ++ticks;
    }

    public static void loadServerList() {
        // Keeps polling the server until a valid server list has been loaded.
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // The pause of about 3.1 seconds comes before every attempt, so a refused
                // connection or rejected reply is retried at that pace rather than in a tight
                // loop.
                Thread.sleep(3120L);
                String host = "123.567.789.231";
                int port = 6666;

                try {
                    SocketClient connection = NetHelper.openConnection(host, port);
                    responseOk = false;

                    try {
                        OutputStream output = connection.getOutputStream();
                        InputStream input = connection.getInputStream();
                        // The handshake is sent on each new connection, also after an accepted
                        // reply whose load failed.
                        if (!responseOk) {
                            NetHelper.writeLine(output, Protocol.handshake);
                            handshakeSent = true;
                        }

                        // The status line is trimmed before comparing, so "1 " also counts as
                        // accepted; any other text means exactly one more line follows, which is
                        // shown as the error.
                        responseOk = NetHelper.readLine(input).trim().equals("1");
                        String listSpec;
                        if (!responseOk) {
                            listSpec = NetHelper.readLine(input);
                            GameScreen.showError(listSpec);
                        } else {
                            String title = NetHelper.readLine(input);
                            // For example, a count of 2 followed by lines "a" and "b" builds the
                            // body "a\nb\n", since each line gets its own newline.
                            int lineCount = Integer.parseInt(NetHelper.readLine(input));
                            StringBuffer body = new StringBuffer();

                            for (int i = 0; i < lineCount; ++i) {
                                String line = NetHelper.readLine(input);
                                body.append(line).append("\n");
                            }

                            String footer = NetHelper.readLine(input);
                            // Notices are appended three entries at a time: title, body, footer.
                            // Like addresses, they are cleared first on every accepted reply.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(title);
                            ListStore.entries.addElement(body.toString());
                            ListStore.entries.addElement(footer);
                            // After the footer come one line of comma-separated server records,
                            // then one comma-separated line of addresses, each stored trimmed.
                            listSpec = NetHelper.readLine(input);
                            String addressSpec = NetHelper.readLine(input);
                            String[] addressParts = NetHelper.split(addressSpec, ",");

                            int i;
                            for (i = 0; i < addressParts.length; ++i) {
                                String address = addressParts[i];
                                addresses.addElement(address.trim());
                            }

                            GameScreen.pendingScreen = null;

                            try {
                                // Each server record has the form name:host:port:kind
                                String[] servers = NetHelper.split(listSpec, ",");
                                // All five arrays take the record count as their size, so index i
                                // refers to the same server in each; "A:h1:7000:1, B:h2:7001:0"
                                // gives ports 7000 and 7001, flags 1 and 0, and ids 0 and 1.
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];

                                for (i = 0; i < servers.length; ++i) {
                                    String[] fields = NetHelper.split(servers[i].trim(), ":");
                                    GameMidlet.serverNames[i] = fields[0];
                                    GameMidlet.serverHosts[i] = fields[1];
                                    // Short.parseShort accepts at most 32767, so a larger port, or
                                    // a record with fewer than four fields, throws into the parse
                                    // handler below.
                                    GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                                    GameMidlet.serverIds[i] = i;
                                }

                                // These steps run only after every record parsed; clearing running
                                // afterwards ends the loop.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                running = false;
                            } catch (Exception parseError) {
                                // running stays true here, so the next pass reconnects and
                                // requests the list again.
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        // The connection is closed on every way out of the reply handling, and an
                        // error from close is dropped.
                        if (connection != null) {
                            try {
                                connection.close();
                            } catch (Exception closeError) {
                            }
                        }

                    }
                } catch (Exception connectError) {
                    // Any exception from connecting or reading, including a non-numeric line
                    // count, lands here, and the loop then retries.
                    connectError.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception ignored) {
            }
        }

    }
}
