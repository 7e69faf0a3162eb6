/*
 * Connects to a fixed host, over and over, until it receives a server list, then hands control to
 * the game's login screen. runLoop opens a socket and writes the handshake. On a "1" reply it
 * reads a fixed sequence of lines into ListStore.entries, the shared addresses list and the
 * GameMidlet server arrays. After any failure it shows an error and tries again after its pause,
 * and only a fully parsed server list clears running. sendSms and startWorker each start a
 * separate thread and return at once.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerClient2 {

    /**
     * Starts false, and runLoop loops only while it is true. runLoop sets it false itself once the
     * server list has loaded.
     */
    public static boolean running = false;
    public static boolean responseOk = false;
    /**
     * Refilled on each accepted reply with the trimmed comma-separated values from the line after
     * the server list line.
     */
    public static StringList addresses = new StringList();
    /**
     * Once any handshake has been written this stays true, so later attempts skip the timed logo.
     */
    public static boolean handshakeSent = false;

    /**
     * Arguments reach SmsSender as (address, text, address): the message goes to the address.
     */
    public static void sendSms(String text, String address, ServerConnector3 onSuccess, ServerConnector3 onError) {
        // Returns at once, and the callbacks run on the new thread rather than the caller's.
        new Thread(
                new SmsSender(address, text, address, onSuccess, onError)
        ).start();
    }

    public static void startWorker() {
        // Thread.start throws IllegalThreadStateException if this is called a second time on the
        // same thread.
        ServerWorker.thread.start();
    }

    public static void runLoop() {
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }

                // Every attempt, the first included, waits 3120 ms before connecting. An interrupt
                // here falls to the empty outer catch, and the loop goes on.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;

                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    responseOk = false;

                    try {
                        OutputStream output = socket.getOutputStream();
                        InputStream input = socket.getInputStream();

                        // The handshake is sent on each new connection.
                        if (!responseOk) {
                            NetHelper.writeLine(output, Protocol.handshake);
                            handshakeSent = true;
                        }

                        // the server answers "1" when the request is accepted
                        responseOk = NetHelper.readLine(input).trim().equals("1");
                        // On refusal the next line is shown as the error text and running stays
                        // true, so another attempt follows.
                        if (!responseOk) {
                            String error1 = NetHelper.readLine(input);
                            GameScreen.showError(error1);
                        } else {
                            String info = NetHelper.readLine(input);
                            // A count line that is not a number throws to the outer catch, which
                            // reports a connection failure.
                            int characterCount = Integer.parseInt(NetHelper.readLine(input));
                            StringBuffer characterListBuffer = new StringBuffer();

                            for (int i = 0; i < characterCount; ++i) {
                                // Each line gets a trailing newline. A count of 2 with lines "a"
                                // and "b" gives "a\nb\n", and a count of 0 gives an empty string.
                                characterListBuffer.append(NetHelper.readLine(input)).append("\n");
                            }

                            String last = NetHelper.readLine(input);
                            // Both lists are cleared first, so ListStore.entries ends with exactly
                            // three items in this order: info, the joined lines, last.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(characterListBuffer.toString());
                            ListStore.entries.addElement(last);
                            // This line is the server list parsed below, and the line after it
                            // supplies the addresses.
                            String addressLine = NetHelper.readLine(input);
                            String[] addressParts = NetHelper.split(NetHelper.readLine(input), ",");

                            int i;
                            for (i = 0; i < addressParts.length; ++i) {
                                addresses.addElement(addressParts[i].trim());
                            }

                            GameScreen.pendingScreen = null;

                            String[] serverInfoArray = null;

                            try {
                                // comma-separated entries, each made of four ':'-separated fields
                                serverInfoArray = NetHelper.split(addressLine, ",");
                                // The arrays are assigned before parsing, so a bad entry leaves
                                // them partly filled when the catch below runs.
                                GameMidlet.serverNames = new String[serverInfoArray.length];
                                GameMidlet.serverHosts = new String[serverInfoArray.length];
                                GameMidlet.serverPorts = new short[serverInfoArray.length];
                                GameMidlet.serverFlags = new byte[serverInfoArray.length];
                                GameMidlet.serverIds = new int[serverInfoArray.length];

                                for (i = 0; i < serverInfoArray.length; ++i) {
                                    String[] fields = NetHelper.split(serverInfoArray[i].trim(), ":");
                                    GameMidlet.serverNames[i] = fields[0];
                                    GameMidlet.serverHosts[i] = fields[1];
                                    // For entry "A:h:1234:0" this stores name A, host h, port
                                    // 1234, flag 0 and id i. A missing field or a port above 32767
                                    // throws and shows the list-load error.
                                    GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                                    GameMidlet.serverIds[i] = i;
                                }

                                // These calls run in this order only after every entry has parsed,
                                // and clearing running afterwards ends the loop.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                running = false;
                            } catch (Exception e) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        if (socket != null) {
                            try {
                                // A failure on close is ignored, so it cannot replace the outcome
                                // of the exchange.
                                socket.close();
                            } catch (Exception e) {
                            }
                        }

                    }
                } catch (Exception e) {
                    // Failures to connect or to read land here, and the loop then pauses and tries
                    // again.
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {
            }
        }

    }
}
