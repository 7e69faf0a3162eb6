import java.io.InputStream;
import java.io.OutputStream;

public final class ServerPoller {
    public int mode;
    public String[] hostNames;
    public String[] paths;
    public String[] names;
    public short[] codes;
    public short count;
    public static boolean running;
    public static boolean loaded;
    public static StringList pending;
    public static boolean authorized;

    static {
        pending = new StringList();
    }

    public ServerPoller(final short version, final byte mode, final String hostName, final String path, final String[] names, final short[] codes, final short count) {
        this.mode = mode;
        this.hostNames = TextRenderer.normal.wrapText(hostName, 155);
        this.paths = TextRenderer.small.wrapText(path, 155);
        this.names = names;
        this.codes = codes;
        this.count = count;
    }

    public static void pollServer() {
        // Repeats until a fully parsed server list sets running to false. Any exception escaping
        // an attempt just starts the next one.
        while (ServerPoller.running) {
            try {
                if (!ServerPoller.authorized) {
                    GameScreen.showTimedLogo();
                }
                // Every attempt, including the first, waits about 3.1 seconds before connecting.
                Thread.sleep(3120L);
                final String host = "203.0.113.10";
                final int port = 8080;
                try {
                    final SocketClient socket = NetHelper.openConnection(host, port);
                    try {
                        final OutputStream out = socket.getOutputStream();
                        final InputStream in = socket.getInputStream();
                        // The hello goes out only on the first connection that gets this far. Once
                        // authorized is set, later retries skip both the hello and the timed logo.
                        if (!ServerPoller.authorized) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            ServerPoller.authorized = true;
                        }
                        // The server answers "1" when the list follows, otherwise an error message
                        ServerPoller.loaded = NetHelper.readLine(in).trim().equals("1");
                        if (!ServerPoller.loaded) {
                            GameScreen.showError(NetHelper.readLine(in));
                        } else {
                            final String userId = NetHelper.readLine(in);
                            // A non-numeric count throws here. The outer handler reports it as a
                            // connection error and the loop retries.
                            final int lineCount = Integer.parseInt(NetHelper.readLine(in));
                            final StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < lineCount; ++i) {
                                sb.append(NetHelper.readLine(in)).append("\n");
                            }
                            final String serverList = NetHelper.readLine(in);
                            ListStore.entries.addElement(userId);
                            ListStore.entries.addElement(sb.toString());
                            ListStore.entries.addElement(serverList);
                            // Read now to keep the stream in order, but only parsed after the
                            // pending list.
                            final String serverCodes = NetHelper.readLine(in);
                            final String[] parts = NetHelper.split(NetHelper.readLine(in), ",");
                            for (int i = 0; i < parts.length; ++i) {
                                ServerPoller.pending.addElement(parts[i].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {
                                final String[] entries = NetHelper.split(serverCodes, ",");
                                GameMidlet.serverNames = new String[entries.length];
                                GameMidlet.serverHosts = new String[entries.length];
                                GameMidlet.serverPorts = new short[entries.length];
                                GameMidlet.serverFlags = new byte[entries.length];
                                GameMidlet.serverIds = new int[entries.length];
                                for (int j = 0; j < entries.length; ++j) {
                                    // Each entry must be host:path:code:region. Fewer than four
                                    // parts, or a code outside the short range or a region outside
                                    // the byte range, throws to the load-error handler and the
                                    // loop retries.
                                    final String[] info = NetHelper.split(entries[j].trim(), ":");
                                    GameMidlet.serverNames[j] = info[0];
                                    GameMidlet.serverHosts[j] = info[1];
                                    GameMidlet.serverPorts[j] = Short.parseShort(info[2]);
                                    GameMidlet.serverFlags[j] = Byte.parseByte(info[3]);
                                    GameMidlet.serverIds[j] = j;
                                }
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.gameState.start();
                                // Reached only after every step above succeeded.
                                ServerPoller.running = false;
                            } catch (Exception e) {
                                GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
                            }
                        }
                    } finally {
                        if (socket != null) {
                            try {
                                // Close failures are ignored so they cannot replace an exception
                                // already in flight.
                                socket.close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
                }
            } catch (Exception e3) {
                continue;
            }
        }
    }
}
