import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader {

    // delay before each connection attempt (ms)
    public static final long MIN_RETRY_INTERVAL = 3120L;

    // default server host
    public static final String HOST = "203.0.113.10";

    // default server port
    public static final int PORT = 8080;

    public static StringList serverList = new StringList();
    public static boolean running;
    public static boolean handshakeDone;
    public static boolean headerSent;
    public static boolean listPending;
    public static int retryCount;
    public static long lastAttemptTime;

    // main connection / parse loop
    public static void connectLoop() {
        // Runs until a server list is fully parsed and the game has started; every failure below
        // leaves listPending set and the loop retries.
        while (listPending) {
            try {
                if (!headerSent) {
                    GameScreen.showTimedLogo();
                }
                // Sleeps before every attempt, the first included, so attempts are at least 3120
                // ms apart.
                Thread.sleep(MIN_RETRY_INTERVAL);

                String host = HOST;
                int port = PORT;

                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    try {
                        OutputStream os = socket.getOutputStream();
                        InputStream is = socket.getInputStream();

                        // The header is written only while no handshake has succeeded; once one
                        // has, later attempts go straight to reading the status line.
                        if (!handshakeDone) {
                            NetHelper.writeLine(os, Protocol.handshake);
                            headerSent = true;
                        }

                        String status = NetHelper.readLine(is);
                        handshakeDone = status.trim().equals("1");

                        // Any status other than "1" is followed by one error line. The continue
                        // still passes through the finally, so the socket is closed.
                        if (!handshakeDone) {
                            String errMsg = NetHelper.readLine(is);
                            GameScreen.showError(errMsg);
                            continue;
                        }

                        String s1 = NetHelper.readLine(is);
                        // A count that is not a number throws and lands in the connection-error
                        // handler below.
                        int count = Integer.parseInt(NetHelper.readLine(is));
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < count; i++) {
                            sb.append(NetHelper.readLine(is)).append("\n");
                        }
                        String s3 = NetHelper.readLine(is);

                        // store values in ListStore
                        ListStore.entries.addElement(s1);
                        ListStore.entries.addElement(sb.toString());
                        ListStore.entries.addElement(s3);

                        String raw = NetHelper.readLine(is);
                        String csv = NetHelper.readLine(is);
                        String[] tokens = NetHelper.split(csv, ",");
                        for (int i = 0; i < tokens.length; i++) {
                            serverList.addElement(tokens[i].trim());
                        }

                        GameScreen.pendingScreen = null;

                        try {
                            String[] levels = NetHelper.split(raw, ",");
                            GameMidlet.serverNames = new String[levels.length];
                            GameMidlet.serverHosts = new String[levels.length];
                            GameMidlet.serverPorts = new short[levels.length];
                            GameMidlet.serverFlags = new byte[levels.length];
                            GameMidlet.serverIds = new int[levels.length];

                            // Each entry must be "name:value:short:byte", e.g. "a:b:12:3". Fewer
                            // parts, a short outside -32768..32767 or a byte outside -128..127
                            // throws and shows the load error.
                            for (int i = 0; i < levels.length; i++) {
                                String[] parts = NetHelper.split(levels[i].trim(), ":");
                                GameMidlet.serverNames[i] = parts[0];
                                GameMidlet.serverHosts[i] = parts[1];
                                GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
                                GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
                                GameMidlet.serverIds[i] = i;
                            }

                            GameMidlet.applyServerList();
                            ResourceLoader.load();
                            GameScreen.initialize();
                            GameScreen.gameState.start();

                            // Cleared only after the game state has started.
                            listPending = false;
                        } catch (Exception ex) {
                            GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
                        }
                    } finally {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception ignore) {
                                // intentionally empty
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
                }
            } catch (Exception outer) {
                // intentionally ignore loop-level errors and retry
            }
        }
    }
}
