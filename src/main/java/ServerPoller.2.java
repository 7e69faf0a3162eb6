import java.io.InputStream;
import java.io.OutputStream;

public final class ServerPoller {
    public int offset;
    public int retryCount;
    public int errorCode;

    public static boolean running;
    public static boolean enabled;
    public static StringList lock = new StringList();
    public static boolean loaded;

    /**
     * Loops until one pass loads the server list and starts the game; every failure waits and
     * tries again.
     */
    public static void pollServer() {
        while (running) {
            try {
                if (!loaded) {
                    GameScreen.showTimedLogo();
                }

                // Every attempt, the first included, waits 3120 ms before connecting.
                Thread.sleep(3120L);

                String host = "203.0.113.10";
                int port = 8080;

                try {
                    SocketClient client = NetHelper.openConnection(host, port);
                    try {
                        OutputStream out = client.getOutputStream();
                        InputStream in = client.getInputStream();

                        // The request is written only while enabled is false, and loaded then
                        // stays true so the logo is not shown again.
                        if (!enabled) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            loaded = true;
                        }

                        // A first line of "1" enables loading; any other value means the next line
                        // is an error message.
                        enabled = NetHelper.readLine(in).trim().equals("1");

                        if (!enabled) {
                            GameScreen.showError(NetHelper.readLine(in));
                            // The finally block still disconnects before the loop sleeps and
                            // retries.
                            continue;
                        }

                        String title = NetHelper.readLine(in);

                        int count = Integer.parseInt(NetHelper.readLine(in));

                        StringBuffer buf = new StringBuffer();
                        for (int i = 0; i < count; i++) {
                            buf.append(NetHelper.readLine(in)).append("\n");
                        }
                        String footer = NetHelper.readLine(in);

                        // Each pass that gets this far appends three more elements.
                        ListStore.entries.addElement(title);
                        ListStore.entries.addElement(buf.toString());
                        ListStore.entries.addElement(footer);

                        String serverList = NetHelper.readLine(in);

                        String lockLine = NetHelper.readLine(in);
                        String[] locked = NetHelper.split(lockLine, ",");
                        for (int i = 0; i < locked.length; i++) {
                            lock.addElement(locked[i].trim());
                        }

                        GameScreen.pendingScreen = null;

                        try {
                            // Each entry reads name:value:short:byte, e.g. "a:b:12:3"; a missing
                            // field or an out-of-range number shows the list error and retries.
                            String[] entries = NetHelper.split(serverList, ",");
                            GameMidlet.serverNames = new String[entries.length];
                            GameMidlet.serverHosts = new String[entries.length];
                            GameMidlet.serverPorts = new short[entries.length];
                            GameMidlet.serverFlags = new byte[entries.length];
                            GameMidlet.serverIds = new int[entries.length];

                            for (int i = 0; i < entries.length; i++) {
                                String[] fields = NetHelper.split(entries[i].trim(), ":");
                                GameMidlet.serverNames[i] = fields[0];
                                GameMidlet.serverHosts[i] = fields[1];
                                GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                                GameMidlet.serverIds[i] = i;
                            }

                            GameMidlet.applyServerList();
                            ResourceLoader.load();
                            GameScreen.initialize();
                            GameScreen.gameState.start();
                            // Cleared only after every load step succeeds.
                            running = false;
                        } catch (Exception e) {
                            GameScreen.showError("Lỗi load danh sách server");
                        }
                    } finally {
                        if (client != null) {
                            try { client.close(); } catch (Exception ignore) {}
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {
                // swallow to keep loop alive for retries
            }
        }
    }
}
