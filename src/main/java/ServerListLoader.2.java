import java.io.InputStream;
import java.io.OutputStream;

/**
 * Polls the login server until the server list and world table have been loaded.
 */
final class ServerListLoader extends LoaderBase {
    public static boolean running2;
    public static boolean fastMode;
    public static StringList serverList2 = new StringList();
    public static boolean connected;

    ServerListLoader(Owner name, State state, int timeLimit, int moveType) {}

    public static void loadServerList() {
        // Loops until line 84 clears running2, which happens only after the world table is parsed
        // and the game is started. Any other failure is swallowed and retried after the next
        // sleep. If running2 is false on entry, nothing runs.
        while (running2) {
            try {
                if (!connected) {
                    GameScreen.showTimedLogo();
                }
                Thread.sleep(3120L);

                String address = "203.0.113.10";
                int port = 8080;

                try {
                    SocketClient connection = NetHelper.openConnection(address, port);

                    try {
                        OutputStream out = connection.getOutputStream();
                        InputStream in = connection.getInputStream();

                        // The handshake is sent only while fastMode is false. After an accepted
                        // reply, a later pass skips it and reads the reply line directly.
                        if (!fastMode) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            connected = true;
                        }

                        // The server answers "1" when it accepts the client, otherwise it sends an error line
                        fastMode = NetHelper.readLine(in).trim().equals("1");
                        if (!fastMode) {
                            GameScreen.showError(NetHelper.readLine(in));
                        } else {
                            String serverName = NetHelper.readLine(in);
                            // A non-numeric count throws, which the outer catch reports as a
                            // connection error.
                            int descLines = Integer.parseInt(NetHelper.readLine(in));
                            StringBuffer desc = new StringBuffer();
                            for (int i = 0; i < descLines; i++) {
                                desc.append(NetHelper.readLine(in)).append("\n");
                            }
                            String version = NetHelper.readLine(in);
                            // These entries and serverList2 are only ever appended to here, so a
                            // pass that fails after this point leaves them in place and the next
                            // pass adds more.
                            ListStore.entries.addElement(serverName);
                            ListStore.entries.addElement(desc.toString());
                            ListStore.entries.addElement(version);

                            String worldData = NetHelper.readLine(in);
                            String[] worlds = NetHelper.split(NetHelper.readLine(in), ",");
                            for (int i = 0; i < worlds.length; i++) {
                                serverList2.addElement(worlds[i].trim());
                            }

                            GameScreen.pendingScreen = null;
                            try {
                                // Each entry has the form name:value:short:byte
                                String[] parts = NetHelper.split(worldData, ",");
                                // The five arrays are all sized from the same entry count, so
                                // index i refers to the same world in each.
                                GameMidlet.serverNames = new String[parts.length];
                                GameMidlet.serverHosts = new String[parts.length];
                                GameMidlet.serverPorts = new short[parts.length];
                                GameMidlet.serverFlags = new byte[parts.length];
                                GameMidlet.serverIds = new int[parts.length];

                                for (int i = 0; i < parts.length; i++) {
                                    // An entry with fewer than four fields, a short outside
                                    // -32768..32767 or a byte outside -128..127 throws and is
                                    // caught below. For example, "a:b:300:5" parses, but
                                    // "a:b:1:200" fails.
                                    String[] item = NetHelper.split(parts[i].trim(), ":");
                                    GameMidlet.serverNames[i] = item[0];
                                    GameMidlet.serverHosts[i] = item[1];
                                    GameMidlet.serverPorts[i] = Short.parseShort(item[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(item[3]);
                                    GameMidlet.serverIds[i] = i;
                                }

                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.gameState.start();
                                running2 = false;
                            } catch (Exception error) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        if (connection != null) {
                            try {
                                // Close failures are ignored so they do not show a connection
                                // error.
                                connection.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception ignored) {
            }
        }
    }
}
