import java.io.InputStream;
import java.io.OutputStream;

// Connects to the list server and loads the list of game servers
public final class ServerListLoader16 {

    public byte[] receiveBuffer;

    public static boolean listPending;        // true while the server list still has to be loaded
    public static boolean handshakeSent;      // true once the server accepted the handshake
    public static StringList serverList = new StringList();
    public static boolean payloadSent;

    public ServerListLoader16() {
        new StringList();
        new StringList();
    }

    // Retries until the server list has been loaded
    public static void refreshServerList() {
        while (listPending) {
            try {
                if (!payloadSent) {
                    GameScreen.showTimedLogo();
                }
                // Every attempt, including the first, waits 3120 ms before connecting.
                Thread.sleep(3120L);
                String host = "203.0.113.10";

                int port = 8080;
                try {
                    // Connect to server
                    SocketClient socket = ServerConnector13.openConnection(host, port);
                    InputStream inputStream = null;
                    try {
                        OutputStream outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();

                        // Send handshake if not sent
                        if (!handshakeSent) {
                            ServerConnector13.writeLine(outputStream, Protocol.handshake);
                            // After the first handshake is written, the logo is no longer shown
                            // before retries.
                            payloadSent = true;
                        }

                        // Read response
                        handshakeSent = ServerConnector13.readLine(inputStream).trim().equals("1");

                        if (!handshakeSent) {
                            // Server returned error
                            String msg = ServerConnector13.readLine(inputStream);
                            GameScreen.showError(msg);
                        } else {
                            String data1 = ServerConnector13.readLine(inputStream);
                            // A count that is not a number throws NumberFormatException and is
                            // reported as the connection error below.
                            int listCount = Integer.parseInt(ServerConnector13.readLine(inputStream));

                            // Join the following lines into one text block
                            StringBuffer sbList = new StringBuffer();
                            for (int i = 0; i < listCount; i++) {
                                String item = ServerConnector13.readLine(inputStream);
                                sbList.append(item).append("\n");
                            }

                            String data3 = ServerConnector13.readLine(inputStream);

                            // Store in ListStore
                            ListStore.entries.addElement(data1);
                            ListStore.entries.addElement(sbList.toString());
                            ListStore.entries.addElement(data3);

                            // Server entries line, parsed below
                            String ips = ServerConnector13.readLine(inputStream);
                            String[] ipList = StringUtil.split(ServerConnector13.readLine(inputStream), ",");
                            for (int i = 0; i < ipList.length; i++) {
                                serverList.addElement(ipList[i].trim());
                            }

                            GameScreen.currentDialog = null;
                            try {
                                // Each entry is split by ":" -> [name, address, port, flag]
                                String[] serverEntries = StringUtil.split(ips, ",");
                                GameMidlet.names = new String[serverEntries.length];
                                GameMidlet.addresses = new String[serverEntries.length];
                                GameMidlet.ports = new short[serverEntries.length];
                                GameMidlet.flags = new byte[serverEntries.length];
                                GameMidlet.ids = new int[serverEntries.length];

                                for (int i = 0; i < serverEntries.length; i++) {
                                    // Every entry needs at least four ":"-separated parts. A
                                    // shorter one throws, lands in the catch below and leaves
                                    // listPending true, so the loop tries again.
                                    String[] parts = StringUtil.split(serverEntries[i].trim(), ":");
                                    GameMidlet.names[i] = parts[0];
                                    GameMidlet.addresses[i] = parts[1];
                                    // Short.parseShort accepts only -32768 to 32767, so a port
                                    // such as 40000 throws and the whole list is rejected with the
                                    // load error.
                                    GameMidlet.ports[i] = Short.parseShort(parts[2]);
                                    GameMidlet.flags[i] = Byte.parseByte(parts[3]);
                                    GameMidlet.ids[i] = i;
                                }
                                GameMidlet.applyConfig();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.gameState.start();
                                // Cleared only after every step above has succeeded. Any failure
                                // keeps the retry loop running.
                                listPending = false;
                            } catch (Exception e) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        if (socket != null) {
                            try {
                                // Errors on close are ignored so they cannot replace the outcome
                                // of this attempt.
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
