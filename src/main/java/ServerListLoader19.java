import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fetches the server list over a plain socket and starts the game once it parses; the static flags
 * carry state between retry attempts.
 */
public final class ServerListLoader19 {

    public ItemVector firstBuffer = new ItemVector();
    public ItemVector secondBuffer = new ItemVector();
    public static boolean running = false;
    public static boolean ready = false;
    public static ItemVector serverList = new ItemVector();
    public static boolean configSent = false;

    public ServerListLoader19(ItemVector firstBuffer, ItemVector secondBuffer) {
        this.firstBuffer = firstBuffer;
        this.secondBuffer = secondBuffer;
    }

    /**
     * Keeps retrying until running turns false, which happens only after a full successful load.
     */
    public static void connectLoop() {
        while (running) {
            try {
                if (!configSent) {
                    GameController.showTimedLogo();
                }
                // The wait comes before every attempt, including the first, so attempts are about
                // 3.12 s apart.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    NetConnection connection = NetUtil.openConnection(host, port);
                    try {
                        OutputStream outputStream = connection.getOutputStream();
                        InputStream inputStream = connection.getInputStream();
                        // Once a "1" reply has set ready, later attempts skip the handshake.
                        if (!ready) {
                            NetUtil.writeLine(outputStream, Protocol.handshake);
                            configSent = true;
                        }
                        // A reply of "1" means the server data follows; anything else is followed by an error message
                        ready = NetUtil.readLine(inputStream).trim().equals("1");
                        if (!ready) {
                            GameController.showError(NetUtil.readLine(inputStream));
                        } else {
                            String serverName = NetUtil.readLine(inputStream);
                            // A non-numeric count falls through to the outer handler and shows the
                            // connection error; zero or less gives an empty body.
                            int lineCount = Integer.parseInt(NetUtil.readLine(inputStream));
                            StringBuffer body = new StringBuffer();
                            for (int j = 0; j < lineCount; j++) {
                                body.append(NetUtil.readLine(inputStream)).append("\n");
                            }
                            String footer = NetUtil.readLine(inputStream);
                            // Adds three notices per successful reply, always in the order name,
                            // body, footer.
                            NoticeBoard.notices.addElement(serverName);
                            NoticeBoard.notices.addElement(body.toString());
                            NoticeBoard.notices.addElement(footer);
                            String serverEntries = NetUtil.readLine(inputStream);
                            String[] allowedNumbers = StringUtil.split(NetUtil.readLine(inputStream), ",");
                            for (int k = 0; k < allowedNumbers.length; k++) {
                                serverList.addElement(allowedNumbers[k].trim());
                            }
                            GameController.pendingScreen = null;
                            try {
                                // Each entry has the form name:address:short:byte
                                String[] serverRows = StringUtil.split(serverEntries, ",");
                                GameMidlet.names = new String[serverRows.length];
                                GameMidlet.addresses = new String[serverRows.length];
                                GameMidlet.shortValues = new short[serverRows.length];
                                GameMidlet.byteValues = new byte[serverRows.length];
                                GameMidlet.ids = new int[serverRows.length];
                                for (int i = 0; i < serverRows.length; i++) {
                                    String[] serverData = StringUtil.split(serverRows[i].trim(), ":");
                                    GameMidlet.names[i] = serverData[0];
                                    GameMidlet.addresses[i] = serverData[1];
                                    GameMidlet.shortValues[i] = Short.parseShort(serverData[2]);
                                    GameMidlet.byteValues[i] = Byte.parseByte(serverData[3]);
                                    GameMidlet.ids[i] = i;
                                }
                                // Runs only after all five arrays are filled for every row.
                                GameMidlet.buildTables();
                                DataLoader.load();
                                GameController.initialize();
                                GameController.gameState.start();
                                // Set only here, so any failure above leaves the loop running for
                                // another attempt.
                                running = false;
                            } catch (Exception e) {
                                GameController.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        if (connection != null) {
                            try {
                                // Close errors are dropped so they do not show the connection
                                // error after a load that worked.
                                connection.close2();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GameController.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {
            }
        }
    }
}
