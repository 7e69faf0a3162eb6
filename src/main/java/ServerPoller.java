import java.io.InputStream;
import java.io.OutputStream;

public final class ServerPoller {

    public static boolean running;
    public static boolean serverEnabled;
    public static StringList serverList = new StringList();
    public String serverHost;
    public int retryCount;
    public String serverName;
    public static boolean requestSent;

    /**
     * Retries every 3120 ms until a server list loads and the game starts; only that success path
     * sets running to false.
     */
    public static void pollServer() {
        while (running) {
            try {
                // requestSent stays true once the first request is written, so the logo only shows
                // before that.
                if (!requestSent) {
                    GameScreen.showTimedLogo();
                }
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    Object reply = null;
                    try {
                        OutputStream outputStream = socket.getOutputStream();
                        InputStream inputStream = socket.getInputStream();
                        // The request is written on every pass that follows a refusal; the reply
                        // is read either way.
                        if (!serverEnabled) {
                            NetHelper.writeLine(outputStream, Protocol.handshake);
                            requestSent = true;
                        }
                        // "1" means the server is open; anything else is followed by an error message
                        serverEnabled = NetHelper.readLine(inputStream).trim().equals("1");
                        if (!serverEnabled) {
                            GameScreen.showError(NetHelper.readLine(inputStream));
                        } else {
                            // Reply layout after "1": a line, a count N, N lines, a line, then the
                            // entry list and the comma-separated server list.
                            String nameCharIndices = NetHelper.readLine(inputStream);
                            // A non-numeric count throws here and is reported as a connection
                            // failure, then retried.
                            int lineCount = Integer.parseInt(NetHelper.readLine(inputStream));
                            StringBuffer skillPointBuffer1 = new StringBuffer();
                            for (int index = 0; index < lineCount; ++index) {
                                // Each line keeps a trailing newline, e.g. "a","b" gives "a\nb\n".
                                skillPointBuffer1.append(NetHelper.readLine(inputStream)).append("\n");
                            }
                            String charSubLevelValues = NetHelper.readLine(inputStream);
                            ListStore.entries.addElement(nameCharIndices);
                            ListStore.entries.addElement(skillPointBuffer1.toString());
                            ListStore.entries.addElement(charSubLevelValues);
                            // Both variables are reused here: the first now holds the item entries
                            // and the second the server addresses.
                            nameCharIndices = NetHelper.readLine(inputStream);
                            charSubLevelValues = NetHelper.readLine(inputStream);
                            String[] serverAddresses = NetHelper.split(charSubLevelValues, ",");
                            for (int index = 0; index < serverAddresses.length; ++index) {
                                // Addresses are appended; serverList is never cleared here.
                                serverList.addElement(serverAddresses[index].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {
                                // each entry is "name:value:short:byte"
                                String[] serverEntries = NetHelper.split(nameCharIndices, ",");
                                GameMidlet.serverNames = new String[serverEntries.length];
                                GameMidlet.serverHosts = new String[serverEntries.length];
                                GameMidlet.serverPorts = new short[serverEntries.length];
                                GameMidlet.serverFlags = new byte[serverEntries.length];
                                GameMidlet.serverIds = new int[serverEntries.length];
                                int index = 0;
                                while (index < serverEntries.length) {
                                    // An entry with fewer than four fields, or a number outside
                                    // the short or byte range, lands in the catch below.
                                    String[] fields = NetHelper.split(serverEntries[index].trim(), ":");
                                    GameMidlet.serverNames[index] = fields[0];
                                    GameMidlet.serverHosts[index] = fields[1];
                                    GameMidlet.serverPorts[index] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[index] = Byte.parseByte(fields[3]);
                                    // Post-increment stores the old index, so itemIndexes[i]
                                    // equals i.
                                    GameMidlet.serverIds[index] = index++;
                                }
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.gameState.start();
                                running = false;
                            } catch (Exception exception) {
                                GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
                            }
                        }
                    } finally {
                        if (socket != null) {
                            try {
                                socket.close();
                            }
                            catch (Exception exception) {
                            }
                        }
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
                    continue;
                }
            }
            catch (Exception exception) {
            }
        }
    }
}
