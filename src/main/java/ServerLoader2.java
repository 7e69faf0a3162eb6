import java.io.InputStream;
import java.io.OutputStream;

public final class ServerLoader2 {

    public static boolean running;
    public byte retryCount;
    public byte errorCount = 0;
    public static boolean loginOk;
    public static boolean handshakeSent;

    public static StringList serverAddresses = new StringList();
    public short tileWidth;
    public short tileHeight;
    public short tileDepth;

    public ServerLoader2(int width, int height, int depth) {
        this.tileWidth = (short) depth;
        this.tileHeight = (short) height;
        this.tileDepth = (short) width;
    }

    public static void pollServer() {
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }

                // The outer catch ignores any InterruptedException from this sleep, so an
                // interrupt does not stop polling.
                Thread.sleep(3120L);

                String host = "203.0.113.10";
                int port = 8080;

                try {
                    SocketClient socket = ServerConnector13.openConnection(host, port);
                    try {
                        OutputStream out = socket.getOutputStream();
                        InputStream rawIn = socket.getInputStream();

                        if (!loginOk) {
                            ServerConnector13.writeLine(out, Protocol.helloMessage);
                            // After the first handshake, later iterations skip the timed logo.
                            handshakeSent = true;
                        }

                        String loginResponse = ServerConnector13.readLine(rawIn).trim();
                        loginOk = loginResponse.equals("1");

                        if (!loginOk) {
                            String error = ServerConnector13.readLine(rawIn);
                            GameScreen.showError(error);
                        } else {
                            String serverInfo = ServerConnector13.readLine(rawIn);
                            // A non-numeric count throws into the outer handler, which reports a
                            // connection failure.
                            int paramCount = Integer.parseInt(ServerConnector13.readLine(rawIn));

                            StringBuffer paramsBuffer = new StringBuffer();
                            for (int i = 0; i < paramCount; ++i) {
                                paramsBuffer.append(ServerConnector13.readLine(rawIn)).append("\n");
                            }

                            String extra = ServerConnector13.readLine(rawIn);
                            ListStore.entries.addElement(serverInfo);
                            ListStore.entries.addElement(paramsBuffer.toString());
                            ListStore.entries.addElement(extra);

                            // The mapping pairs line comes before the world address line on the
                            // wire, so it must be read first even though it is parsed later.
                            String mappingPairs = ServerConnector13.readLine(rawIn);
                            String[] worldMapping = StringUtil.split(ServerConnector13.readLine(rawIn), ",");

                            for (int i = 0; i < worldMapping.length; ++i) {
                                serverAddresses.addElement(worldMapping[i].trim());
                            }

                            GameScreen.pendingScreen = null;

                            try {
                                String[] pairs = StringUtil.split(mappingPairs, ",");
                                GameMidlet.keys = new String[pairs.length];
                                GameMidlet.values = new String[pairs.length];
                                GameMidlet.shorts = new short[pairs.length];
                                GameMidlet.bytes = new byte[pairs.length];
                                GameMidlet.ids = new int[pairs.length];

                                int i = 0;
                                while (i < pairs.length) {
                                    // Each entry must split into at least four parts as
                                    // key:value:short:byte. Fewer parts, or numbers out of range,
                                    // throw and show the server-list error without setting running
                                    // to false, so the loop retries.
                                    String[] pair = StringUtil.split(pairs[i].trim(), ":");
                                    GameMidlet.keys[i] = pair[0];
                                    GameMidlet.values[i] = pair[1];
                                    GameMidlet.shorts[i] = Short.parseShort(pair[2]);
                                    GameMidlet.bytes[i] = Byte.parseByte(pair[3]);
                                    // ids[i] = i++ stores before the increment takes effect, so
                                    // ids[k] ends up equal to k (ids[0] = 0, ids[1] = 1).
                                    GameMidlet.ids[i] = i++;
                                }

                                GameMidlet.buildTables();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.gameState.start();
                                // This is the only exit from the polling loop. Any failure leaves
                                // running true and retries after the next sleep.
                                running = false;
                            } catch (Exception ex) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        // Closing is best effort. A close failure is swallowed so it does not
                        // replace the outcome of the exchange.
                        if (socket != null) {
                            try {
                                socket.close2();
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
