/*
 * Polls a fixed login server in a loop until a successful reply loads the server list and starts
 * the login screen. While the static running flag is true, pollServer waits about three seconds,
 * opens a socket, sends the handshake and reads a status line. On "1" it reads a fixed sequence of
 * lines into ListStore.entries, addresses and the GameMidlet server arrays, runs the loaders and
 * screen setup, then clears running to end the loop. Any other status, or any failure, shows an
 * error and the loop tries again.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerLoader2 {

    /**
     * pollServer loops only while this is true, so it must be set before the call.
     */
    public static boolean running;
    public byte retryCount;
    public byte errorCount = 0;
    public static boolean responseOk;
    public static boolean handshakeSent;

    /**
     * Rebuilt on each successful reply from one comma-separated line, with each part trimmed.
     */
    public static StringList addresses = new StringList();
    public short tileWidth;
    public short tileHeight;
    public short tileDepth;

    /**
     * Casting to short keeps only the low 16 bits of each dimension.
     */
    public ServerLoader2(int width, int height, int depth) {
        this.tileWidth = (short) width;
        this.tileHeight = (short) height;
        this.tileDepth = (short) depth;
    }

    public static void pollServer() {
        while (running) {
            try {
                // The timed logo shows only until the first handshake has been written.
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }

                Thread.sleep(3120L);

                String host = "203.0.113.10";
                int port = 8080;

                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    responseOk = false;
                    try {
                        OutputStream out = socket.getOutputStream();
                        InputStream in = socket.getInputStream();

                        // responseOk is cleared just above, so the handshake is written on every
                        // new connection.
                        if (!responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            handshakeSent = true;
                        }

                        // Only an exact "1" after trimming counts as success.
                        String loginResponse = NetHelper.readLine(in).trim();
                        responseOk = loginResponse.equals("1");

                        if (!responseOk) {
                            String error = NetHelper.readLine(in);
                            GameScreen.showError(error);
                        } else {
                            String info = NetHelper.readLine(in);
                            // This many parameter lines follow, each joined with a newline; a
                            // non-numeric count throws and is handled at the outer catch.
                            int paramCount = Integer.parseInt(NetHelper.readLine(in));

                            StringBuffer paramsBuffer = new StringBuffer();
                            for (int i = 0; i < paramCount; ++i) {
                                paramsBuffer.append(NetHelper.readLine(in)).append("\n");
                            }

                            String last = NetHelper.readLine(in);
                            // Cleared first so the entries end up as info, parameters, last, in
                            // that order.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(paramsBuffer.toString());
                            ListStore.entries.addElement(last);

                            // The server table line comes before the address line, so the reads
                            // must stay in this order.
                            String serverTable = NetHelper.readLine(in);
                            String[] addressParts = NetHelper.split(NetHelper.readLine(in), ",");

                            for (int i = 0; i < addressParts.length; ++i) {
                                addresses.addElement(addressParts[i].trim());
                            }

                            GameScreen.pendingScreen = null;

                            try {
                                String[] servers = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];

                                int i = 0;
                                while (i < servers.length) {
                                    // Each entry is name:host:port:flags, and an entry with fewer
                                    // than four fields throws and shows the list-load error,
                                    // leaving running true so the loop retries.
                                    String[] fields = NetHelper.split(servers[i].trim(), ":");
                                    GameMidlet.serverNames[i] = fields[0];
                                    GameMidlet.serverHosts[i] = fields[1];
                                    GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                                    // i++ stores the old value, so ids match the array index:
                                    // three servers get ids 0, 1 and 2.
                                    GameMidlet.serverIds[i] = i++;
                                }

                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // Reached only after startup succeeds, ending the polling loop.
                                running = false;
                            } catch (Exception ex) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        // Runs on every path, so the socket is closed after both success and error
                        // replies.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }

            } catch (Exception ignored) {
            }
        }
    }
}
