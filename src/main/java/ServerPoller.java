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
                    GameCanvas.showTimedLogo();
                }
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient socket = NetUtil.openConnection(host, port);
                    Object reply = null;
                    try {
                        OutputStream outputStream = socket.getOutputStream();
                        InputStream inputStream = socket.getInputStream();
                        // The request is written on every pass that follows a refusal; the reply
                        // is read either way.
                        if (!serverEnabled) {
                            NetUtil.writeLine(outputStream, Protocol.requestCommand);
                            requestSent = true;
                        }
                        // "1" means the server is open; anything else is followed by an error message
                        serverEnabled = NetUtil.readLine(inputStream).trim().equals("1");
                        if (!serverEnabled) {
                            GameCanvas.showError(NetUtil.readLine(inputStream));
                        } else {
                            // Reply layout after "1": a line, a count N, N lines, a line, then the
                            // entry list and the comma-separated server list.
                            String nameCharIndices = NetUtil.readLine(inputStream);
                            // A non-numeric count throws here and is reported as a connection
                            // failure, then retried.
                            int lineCount = Integer.parseInt(NetUtil.readLine(inputStream));
                            StringBuffer skillPointBuffer1 = new StringBuffer();
                            for (int index = 0; index < lineCount; ++index) {
                                // Each line keeps a trailing newline, e.g. "a","b" gives "a\nb\n".
                                skillPointBuffer1.append(NetUtil.readLine(inputStream)).append("\n");
                            }
                            String charSubLevelValues = NetUtil.readLine(inputStream);
                            Notices.entries.addElement(nameCharIndices);
                            Notices.entries.addElement(skillPointBuffer1.toString());
                            Notices.entries.addElement(charSubLevelValues);
                            // Both variables are reused here: the first now holds the item entries
                            // and the second the server addresses.
                            nameCharIndices = NetUtil.readLine(inputStream);
                            charSubLevelValues = NetUtil.readLine(inputStream);
                            String[] serverAddresses = StringUtil.split(charSubLevelValues, ",");
                            for (int index = 0; index < serverAddresses.length; ++index) {
                                // Addresses are appended; serverList is never cleared here.
                                serverList.addElement(serverAddresses[index].trim());
                            }
                            GameCanvas.pendingScreen = null;
                            try {
                                // each entry is "name:value:short:byte"
                                String[] serverEntries = StringUtil.split(nameCharIndices, ",");
                                GameMidlet.itemNames = new String[serverEntries.length];
                                GameMidlet.itemValues = new String[serverEntries.length];
                                GameMidlet.itemShorts = new short[serverEntries.length];
                                GameMidlet.itemBytes = new byte[serverEntries.length];
                                GameMidlet.itemIndexes = new int[serverEntries.length];
                                int index = 0;
                                while (index < serverEntries.length) {
                                    // An entry with fewer than four fields, or a number outside
                                    // the short or byte range, lands in the catch below.
                                    String[] fields = StringUtil.split(serverEntries[index].trim(), ":");
                                    GameMidlet.itemNames[index] = fields[0];
                                    GameMidlet.itemValues[index] = fields[1];
                                    GameMidlet.itemShorts[index] = Short.parseShort(fields[2]);
                                    GameMidlet.itemBytes[index] = Byte.parseByte(fields[3]);
                                    // Post-increment stores the old index, so itemIndexes[i]
                                    // equals i.
                                    GameMidlet.itemIndexes[index] = index++;
                                }
                                GameMidlet.loadTables();
                                ResourceLoader.load();
                                GameCanvas.initialize();
                                GameCanvas.gameState.start();
                                running = false;
                            } catch (Exception exception) {
                                GameCanvas.showError("L\u1ed7i load danh s\u00e1ch server");
                            }
                        }
                    } finally {
                        if (socket != null) {
                            try {
                                socket.close2();
                            }
                            catch (Exception exception) {
                            }
                        }
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    GameCanvas.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
                    continue;
                }
            }
            catch (Exception exception) {
            }
        }
    }
}
