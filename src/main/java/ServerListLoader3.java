import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader3 extends GameScreen2 {

    public static int retryCount;
    public static boolean loading;
    public static boolean enabled;
    public static StringList serverAddresses = new StringList();
    public static boolean headerWritten;

    public final void onResume() {
        // The check runs before the increment, so with retryCount starting at 0 the restart
        // happens from the seventh onResume call on, and on every call after that.
        if (retryCount > 5) {
            if (GameSettings.getLanguageIndex() >= 0) {
                ScreenController.initialize();
                ScreenController.gameState.start();
            } else {
                ScreenController.initialize();
                ScreenController.spriteSet.start();
            }
        }
        ++retryCount;
    }

    public static void loadServerList() {
        // Keeps polling the server until a valid server list has been loaded.
        while (loading) {
            try {
                if (!headerWritten) {
                    ScreenController.showTimedLogo();
                }
                // Each attempt, the first included, waits 3120 ms before connecting, so failed
                // attempts retry at about that rate.
                Thread.sleep(3120L);
                String host = "123.567.789.231";
                int port = 6666;

                try {
                    ServerConnection connection = NetUtil.openConnection(host, port);
                    Object streams = null;

                    try {
                        OutputStream output = connection.getOutputStream();
                        InputStream input = connection.getInputStream();
                        // The handshake is sent only while the last reply was not "1". Once the
                        // server has accepted, a later attempt goes straight to reading the reply.
                        if (!enabled) {
                            NetUtil.writeLine(output, Protocol.handshake);
                            headerWritten = true;
                        }

                        // Only a reply of exactly "1", after trimming, counts as accepted. Any
                        // other reply is followed by one line of error text. A missing line or a
                        // non-numeric count throws, which falls to the connection-error message
                        // below.
                        enabled = NetUtil.readLine(input).trim().equals("1");
                        String listSpec;
                        if (!enabled) {
                            listSpec = NetUtil.readLine(input);
                            ScreenController.showError(listSpec);
                        } else {
                            String title = NetUtil.readLine(input);
                            int lineCount = Integer.parseInt(NetUtil.readLine(input));
                            StringBuffer body = new StringBuffer();

                            // With lineCount 2 and lines "a" and "b", body becomes "a\nb\n". A
                            // count of zero or less gives an empty body.
                            for (int i = 0; i < lineCount; ++i) {
                                String line = NetUtil.readLine(input);
                                body.append(line).append("\n");
                            }

                            String footer = NetUtil.readLine(input);
                            // Notices are appended three entries at a time: title, body, footer.
                            // Like serverAddresses, they grow on every accepted reply and are
                            // never cleared here.
                            NoticeBoard.entries.addElement(title);
                            NoticeBoard.entries.addElement(body.toString());
                            NoticeBoard.entries.addElement(footer);
                            listSpec = NetUtil.readLine(input);
                            String addressSpec = NetUtil.readLine(input);
                            String[] addresses = StringUtil.split(addressSpec, ",");

                            int i;
                            for (i = 0; i < addresses.length; ++i) {
                                String address = addresses[i];
                                serverAddresses.addElement(address.trim());
                            }

                            ScreenController.pendingScreen = null;

                            try {
                                // Each server record has the form name:host:port:kind
                                String[] servers = StringUtil.split(listSpec, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverKinds = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];

                                // A record with fewer than four fields, a port above 32767, or a
                                // kind outside -128..127 throws, and the error is caught below.
                                for (i = 0; i < servers.length; ++i) {
                                    String[] record = StringUtil.split(servers[i].trim(), ":");
                                    GameMidlet.serverNames[i] = record[0];
                                    GameMidlet.serverHosts[i] = record[1];
                                    GameMidlet.serverPorts[i] = Short.parseShort(record[2]);
                                    GameMidlet.serverKinds[i] = Byte.parseByte(record[3]);
                                    GameMidlet.serverIds[i] = i;
                                }

                                GameMidlet.init();
                                ResourceLoader.load();
                                ScreenController.initialize();
                                ScreenController.gameState.start();
                                // This is the only exit from the loop, reached only after every
                                // record has parsed.
                                loading = false;
                            } catch (Exception parseError) {
                                ScreenController.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        if (connection != null) {
                            try {
                                connection.close2();
                            } catch (Exception closeError) {
                            }
                        }

                    }
                } catch (Exception connectError) {
                    connectError.printStackTrace();
                    ScreenController.showError("Không thể kết nối tới server");
                }
            } catch (Exception ignored) {
            }
        }

    }
}
