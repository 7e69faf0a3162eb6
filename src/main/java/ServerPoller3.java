import java.io.InputStream;
import java.io.OutputStream;

public final class ServerPoller3 {

    public static boolean running;
    public static boolean connected = false;

    public static StringList dataBuffer = new StringList();

    public static boolean triggerUpdate = false;

    public String serverHost;
    public int serverPort;
    public int readTimeout;
    public int timeoutMillis;
    public int retryCount;
    public String[][] cachedEntries;

    public static void pollServer() {
        // Any exception escaping the inner handlers, including an interrupted sleep, is swallowed,
        // so the loop keeps retrying until running is false.
        while (running) {
            try {
                if (!connected) {
                    GameScreen.showTimedLogo();
                }

                // Every attempt, the first included, waits 3120 ms before connecting.
                Thread.sleep(3120L);

                String serverIp = "203.0.113.10";
                int serverPort = 8080;

                try {
                    // Open socket connection
                    SocketClient socket = NetUtil.openConnection(serverIp, serverPort);

                    try {
                        OutputStream out = socket.getOutputStream();
                        InputStream in = socket.getInputStream();

                        if (!triggerUpdate) {
                            NetUtil.writeLine(out, Protocol.handshake);
                            connected = true;
                        }

                        // Status line: "1" = proceed, otherwise a message follows
                        String status = NetUtil.readLine(in).trim();
                        // Once a "1" sets this true, a later attempt skips the handshake line.
                        triggerUpdate = status.equals("1");

                        if (!triggerUpdate) {
                            GameScreen.showError(NetUtil.readLine(in));
                            // The finally block still closes the socket before the next attempt
                            // starts.
                            continue;
                        }

                        String serverName = NetUtil.readLine(in);

                        // Read a counted block of lines
                        int lineCount = Integer.parseInt(NetUtil.readLine(in));
                        // A non-numeric count throws into the outer catch. A count of zero or
                        // below reads no lines. Each line keeps a trailing newline.
                        StringBuffer config = new StringBuffer();
                        for (int i = 0; i < lineCount; i++) {
                            config.append(NetUtil.readLine(in)).append("\n");
                        }

                        String operator = NetUtil.readLine(in);

                        // Three entries are added per "1" status, in this order. Repeated attempts
                        // keep appending, as does dataBuffer below.
                        ServerInfo.details.addElement(serverName);
                        ServerInfo.details.addElement(config.toString());
                        ServerInfo.details.addElement(operator);

                        String version = NetUtil.readLine(in);
                        String payloadInfo = NetUtil.readLine(in);
                        String[] versionList = StringUtil.split(payloadInfo, ",");

                        for (int i = 0; i < versionList.length; i++) {
                            dataBuffer.addElement(versionList[i].trim());
                        }

                        // Parse the server list: comma-separated entries, each colon-separated
                        GameScreen.errorMessage = null;
                        try {
                            String[] tokens = StringUtil.split(version, ",");

                            GameMidlet.names = new String[tokens.length];
                            GameMidlet.values = new String[tokens.length];
                            GameMidlet.shorts = new short[tokens.length];
                            GameMidlet.bytes = new byte[tokens.length];
                            GameMidlet.indexes = new int[tokens.length];

                            for (int i = 0; i < tokens.length; i++) {
                                // Each token needs four colon fields, e.g. "a:b:300:5" gives name
                                // "a", value "b", short 300, byte 5. Fewer fields, or numbers
                                // outside the short or byte range, throw and show the list error.
                                String[] parts = StringUtil.split(tokens[i].trim(), ":");

                                GameMidlet.names[i] = parts[0];
                                GameMidlet.values[i] = parts[1];
                                GameMidlet.shorts[i] = Short.parseShort(parts[2]);
                                GameMidlet.bytes[i] = Byte.parseByte(parts[3]);
                                GameMidlet.indexes[i] = i;
                            }

                            GameMidlet.prepareTables();
                            ResourceLoader.load();
                            GameScreen.initialize();
                            GameScreen.gameState.start();
                            // Only a fully parsed and loaded list ends the loop.
                            running = false;
                        } catch (Exception e) {
                            GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
                        }
                    } finally {
                        // Close connection

                        if (socket != null) {
                            try {
                                socket.close2();
                            } catch (Exception closeErr) {
                                // Ignore close errors
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
                }
            } catch (Exception e) {

            }
        }
    }
}
