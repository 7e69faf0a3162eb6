import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader28 {

    public int delay;
    public ServerListLoader29 reader;
    private String key;
    public static boolean running;
    public static boolean requestSent;
    public static StringList items = new StringList();
    public static boolean ready;

    /**
     * Computed once and cached, so later changes to delay or reader.host do not change the key.
     */
    public final String getKey() {
        if (key == null) {
            // For connectAttempts 62, 64 or 70 the delay goes in as seconds, e.g. delay 1500 gives
            // "1.5"; otherwise it goes in as milliseconds, "1500".
            if (reader.connectAttempts != 62 && reader.connectAttempts != 64 && reader.connectAttempts != 70) {
                key = NetHelper.replaceAll(reader.host, "#", String.valueOf(delay));
            } else {
                float f = delay / 1000.0f;
                key = NetHelper.replaceAll(reader.host, "#", String.valueOf(f));
            }
        }
        return key;
    }

    public static void loadServers() {
        // Retries until a full server list has loaded, since running is cleared only after that.
        while (running) {
            try {
                // ready becomes true after the first handshake, so the logo shows only before it.
                if (!ready) {
                    GameScreen.showTimedLogo();
                }
                Thread.sleep(3120L);
                final String address = "203.0.113.10";
                final int port = 8080;
                try {
                    final SocketClient socket = ServerConnector13.openConnection(address, port);
                    OutputStream out = null;
                    try {
                        out = socket.getOutputStream();
                        final InputStream in = socket.getInputStream();
                        // The handshake is sent only while the previous reply was not "1";
                        // requestSent is then overwritten by the new reply.
                        if (!requestSent) {
                            ServerConnector13.writeLine(out, Protocol.handshakeLine);
                            ready = true;
                        }
                        requestSent = ServerConnector13.readLine(in).trim().equals("1");
                        if (!requestSent) {
                            final String errMsg = ServerConnector13.readLine(in);
                            GameScreen.showError(errMsg);
                        } else {
                            // The reply after "1" is a line, a line count, that many lines, a
                            // header, the server entries, then a comma list.
                            final String line2 = ServerConnector13.readLine(in);
                            final int lineCount = Integer.parseInt(ServerConnector13.readLine(in));
                            final StringBuffer body = new StringBuffer();
                            for (int n = 0; n < lineCount; ++n) {
                                body.append(ServerConnector13.readLine(in)).append("\n");
                            }
                            final String header = ServerConnector13.readLine(in);
                            // Stored in this fixed order, so readers of InfoStore.items index by
                            // position.
                            InfoStore.items.addElement(line2);
                            InfoStore.items.addElement(body.toString());
                            InfoStore.items.addElement(header);
                            final String serversLine = ServerConnector13.readLine(in);
                            final String[] serverEntries = StringUtil.split(ServerConnector13.readLine(in), ",");
                            for (int j = 0; j < serverEntries.length; ++j) {
                                items.addElement(serverEntries[j].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {

                                    String[] entries = StringUtil.split(serversLine, ",");
                                    GameMidlet.names = new String[entries.length];
                                    GameMidlet.values = new String[entries.length];
                                    GameMidlet.ports = new short[entries.length];
                                    GameMidlet.flags = new byte[entries.length];
                                    GameMidlet.indexes = new int[entries.length];

                                    // each entry is name:value:port:flag
                                    for(int idx = 0; idx < entries.length; ++idx) {
                                        String[] parts = StringUtil.split(entries[idx].trim(), ":");
                                        GameMidlet.names[idx] = parts[0];
                                        GameMidlet.values[idx] = parts[1];
                                        // Ports above 32767 and flags outside -128..127 throw,
                                        // which reports the load error and leaves running set.
                                        GameMidlet.ports[idx] = Short.parseShort(parts[2]);
                                        GameMidlet.flags[idx] = Byte.parseByte(parts[3]);
                                        GameMidlet.indexes[idx] = idx;
                                    }
                                    GameMidlet.initEntries();
                                    ResourceLoader.load();
                                    GameScreen.initialize();
                                    GameScreen.gameState.start();
                                    running = false;

                            } catch (Exception loadError) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }

                    } finally {
                        if (socket != null) {
                            try {
                                socket.close2();
                            } catch (Exception ex2) {
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception ex2) {
            }
        }
    }

}
