import java.io.InputStream;
import java.io.OutputStream;

// Class used to load server list.
public final class ServerListLoader22 {

    public short spareShort;
    public byte spareByte;
    public byte spareByteTwo;
    /**
     * The loop runs only while this is true and stops after a complete load.
     */
    public static boolean running;
    public static boolean responseOk;
    public static StringList addresses = new StringList();
    public static boolean handshakeSent;

    public static void loadServerList() {

        // Keep retrying until the server list has been loaded.
        while (ServerListLoader22.running) {

            // Also catches an interrupted sleep, so interruption does not end the loop.
            try {

                // Show the logo while the hello command has not been sent yet.
                if (!ServerListLoader22.handshakeSent) {
                    GameScreen.showTimedLogo();
                }

                // Wait before connecting.
                Thread.sleep(3120L);

                // Set up server connection.
                String host = "203.0.113.10";
                int port = 8080;

                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    ServerListLoader22.handshakeSent = false;
                    try {
                        OutputStream outStream = socket.getOutputStream();
                        InputStream inStream = socket.getInputStream();

                        // If the hello command has not been sent,
                        // send it now. And then wait for response from
                        // server.
                        if (!ServerListLoader22.handshakeSent) {
                            NetHelper.writeLine(outStream, Protocol.handshake);
                            // Set only after the write returns; each new connection sends the hello
                            // again.
                            ServerListLoader22.handshakeSent = true;
                        }
                        String status = NetHelper.readLine(inStream).trim();
                        // Only a trimmed line of exactly "1" counts as an acknowledgement.
                        ServerListLoader22.responseOk = status.equals("1");

                        // If the server did not acknowledge,
                        // show the message it sent instead.
                        if (!ServerListLoader22.responseOk) {

                            GameScreen.showError(NetHelper.readLine(inStream));

                        } else {

                            String info = NetHelper.readLine(inStream);

                            // Number of message lines that follow.
                            int messageCount = Integer.parseInt(NetHelper.readLine(inStream));
                            // start a message feed.
                            StringBuffer lines = new StringBuffer();
                            // add the server's messages to the message feed
                            for (int line = 0; line < messageCount; ++line) {
                                lines.append(NetHelper.readLine(inStream)).append("\n");
                            }
                            String last = NetHelper.readLine(inStream);
                            // Put down the message feed.
                            ListStore.entries.removeAllElements();
                            ServerListLoader22.addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(lines.toString());
                            ListStore.entries.addElement(last);

                            // Loads the properties of the servers.
                            String serverTable = NetHelper.readLine(inStream);

                            // loads list of servers.
                            String[] addressParts = NetHelper.split(NetHelper.readLine(inStream), ",");

                            // puts in the list of servers onto
                            // the server list.
                            for (int index = 0; index < addressParts.length; ++index) {
                                ServerListLoader22.addresses.addElement(addressParts[index].trim());
                            }

                            // clears the pending screen
                            GameScreen.pendingScreen = null;

                            try {
                                String[] entries = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[entries.length];
                                GameMidlet.serverHosts = new String[entries.length];
                                GameMidlet.serverPorts = new short[entries.length];
                                GameMidlet.serverFlags = new byte[entries.length];
                                GameMidlet.serverIds = new int[entries.length];

                                // Each entry is "name:value:short:byte".
                                for (int index = 0; index < entries.length; ++index) {
                                    // For example, "a:b:300:5" gives name "a", value "b", short
                                    // 300 and byte 5. Fewer than four parts, or numbers outside
                                    // the short or byte range, throw and show the load error.
                                    String[] parts = NetHelper.split(entries[index].trim(), ":");
                                    GameMidlet.serverNames[index] = parts[0];
                                    GameMidlet.serverHosts[index] = parts[1];
                                    GameMidlet.serverPorts[index] = (Short.parseShort(parts[2]));
                                    GameMidlet.serverFlags[index] = (Byte.parseByte(parts[3]));
                                    // The index table starts as identity, so entry i maps to i.
                                    GameMidlet.serverIds[index] = index;
                                }
                                // Game initializing functions.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();

                                // starts up the loginScreen field.
                                GameScreen.loginScreen.start();
                                // Cleared only after every setup step has run, so any exception
                                // above leaves the loop retrying after another 3120 ms wait.
                                ServerListLoader22.running = false;
                            } catch (Exception Ex) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        if (socket != null) {
                            try {
                                // Close errors are swallowed so they are not reported as a failure
                                // to connect.
                                socket.close();
                            } catch (Exception Ex2) {
                                // close failures are ignored
                            }
                        }
                    }
                } catch (Exception Ex3) {
                    Ex3.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception Ex4) {
                // ignored, the loop retries
            }
        }
    }
}
