import java.io.InputStream;
import java.io.OutputStream;

public final class ServerClient2 {

    public static boolean running = false;
    public static boolean responseOk = false;
    public static StringVector addressList = new StringVector();
    public static boolean handshakeSent = false;

    /**
     * Arguments reach SmsSender as (serverPhone, selfPhone, serverPhone), so serverPhone is the
     * destination and selfPhone the body.
     */
    public static void sendSms(String selfPhone, String serverPhone, Callback onSuccess, Callback onError) {
        new Thread(
                new SmsSender(serverPhone, selfPhone, serverPhone, onSuccess, onError)
        ).start();
    }

    public static void startWorker() {
        ServerWorker.thread.start();
    }

    /**
     * Keeps reconnecting until a server list is fully parsed, since only that path clears running.
     */
    public static void runLoop() {
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showLoading();
                }

                // Every attempt, including the first, waits 3120 ms; an interrupt here is
                // swallowed by the outermost catch and the loop goes on.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;

                try {
                    NetConnection socket = Net.openConnection(host, port);

                    try {
                        OutputStream output = socket.getOutputStream();
                        InputStream input = socket.getInputStream();

                        // The handshake is sent only until a "1" reply arrives; a later retry
                        // reads the reply without sending it.
                        if (!responseOk) {
                            Net.writeLine(output, ClientInfo.handshake);
                            handshakeSent = true;
                        }

                        // the server answers "1" when the request is accepted
                        responseOk = Net.readLine(input).trim().equals("1");
                        if (!responseOk) {
                            String error1 = Net.readLine(input);
                            GameScreen.showError(error1);
                        } else {
                            String serverInfo = Net.readLine(input);
                            // A non-numeric count throws into the outer catch, which shows the
                            // connection error rather than the list error.
                            int characterCount = Integer.parseInt(Net.readLine(input));
                            StringBuffer characterListBuffer = new StringBuffer();

                            for (int i = 0; i < characterCount; ++i) {
                                characterListBuffer.append(Net.readLine(input)).append("\n");
                            }

                            String onlineInfo = Net.readLine(input);
                            ServerData.infoLines.addElement(serverInfo);
                            ServerData.infoLines.addElement(characterListBuffer.toString());
                            ServerData.infoLines.addElement(onlineInfo);
                            String addressLine = Net.readLine(input);
                            String[] accountArr = StringUtil.split(Net.readLine(input), ",");

                            int i;
                            for (i = 0; i < accountArr.length; ++i) {
                                addressList.addElement(accountArr[i].trim());
                            }

                            GameScreen.currentDialog = null;

                            String[] serverInfoArray = null;

                            try {
                                // comma-separated entries, each made of four ':'-separated fields
                                serverInfoArray = StringUtil.split(addressLine, ",");
                                GameMidlet.serverNames = new String[serverInfoArray.length];
                                GameMidlet.serverAddresses = new String[serverInfoArray.length];
                                GameMidlet.serverPorts = new short[serverInfoArray.length];
                                GameMidlet.serverTypes = new byte[serverInfoArray.length];
                                GameMidlet.serverIds = new int[serverInfoArray.length];

                                for (i = 0; i < serverInfoArray.length; ++i) {
                                    String[] serverInfoParts = StringUtil.split(serverInfoArray[i].trim(), ":");
                                    GameMidlet.serverNames[i] = serverInfoParts[0];
                                    GameMidlet.serverAddresses[i] = serverInfoParts[1];
                                    GameMidlet.serverPorts[i] = Short.parseShort(serverInfoParts[2]);
                                    GameMidlet.serverTypes[i] = Byte.parseByte(serverInfoParts[3]);
                                    // Ids are the list positions.
                                    GameMidlet.serverIds[i] = i;
                                }

                                GameMidlet.applyServerList();
                                ServerMenu.rebuild();
                                GameScreen.onServerListLoaded();
                                GameScreen.gameState.start();
                                // Reached only after every entry parsed and the screens were
                                // updated.
                                running = false;
                            } catch (Exception e) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        if (socket != null) {
                            try {
                                // Close failures are ignored so they cannot replace the outcome
                                // already shown.
                                socket.close2();
                            } catch (Exception e) {
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {
            }
        }

    }
}
