/*
 * Polls a server until it reports itself available, then loads the server list and starts the
 * login screen. Each pass of connectLoop waits, opens a connection, writes the handshake and reads
 * a status line, where "1" means available. On success it reads a fixed sequence of lines into the
 * static ListStore.entries list, the addresses list and GameMidlet's parallel server arrays, then
 * initializes the screens and clears running to end the loop. Any failure shows an error, and the
 * loop tries again on the next pass.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerConnector11 {

    public int[] slots = new int[3];

    /**
     * connectLoop does nothing unless this is true when it is called; only a fully successful load
     * sets it false.
     */
    public static boolean running;
    /**
     * Set false at the start of each connection attempt and true only when the server answers "1".
     */
    public static boolean responseOk;

    /**
     * Holds the trimmed parts of the server's comma-separated address line; it is cleared and
     * refilled on each successful response.
     */
    public static StringList addresses;
    /**
     * While false, every pass shows the timed logo before sleeping.
     */
    public static boolean handshakeSent;

    static {

        byte[] tableFirst = {0, 1, 2, 1, 0, 1, 2, 1,
                             0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0};
        int[] tableSecond = {
            0, 15, 37, 52, 75, 105, 127, 142, 165, 195, 217, 232, 255, 285, 307, 322, 345, 370
        };
        int[] tableThird = {
            0, 0, 0, 7, 6, 6, 6, 2, 2, 3, 3, 4, 5, 5, 5, 1
        };
        
        // Created here so connectLoop can clear the list without a null check.
        addresses = new StringList();
    }

    public static void connectLoop() {
        while (running) {
            // This outer catch swallows anything the inner handlers miss, such as an interrupt
            // during the sleep, so the loop keeps going.
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }

                // Every attempt, including the first, starts after this delay, so retries are at
                // least 3.12 s apart.
                Thread.sleep(3120L);

                String host = "203.0.113.10";
                int port = 8080;
                
                try {
                    SocketClient connection = NetHelper.openConnection(host, port);
                    // Clearing this keeps a previous attempt's result from counting, and with it
                    // false the handshake below is written on every connection.
                    responseOk = false;
                    try {
                        OutputStream output = connection.getOutputStream();
                        InputStream input = connection.getInputStream();

                        // The handshake is sent only while the server has not reported itself available
                        if (!responseOk) {
                            NetHelper.writeLine(output, Protocol.handshake);
                            handshakeSent = true;
                        }

                        String availableLine = NetHelper.readLine(input);
                        responseOk = availableLine.trim().equals("1");
                        
                        if (!responseOk) {
                            // Server not available - show error
                            String errorMsg = NetHelper.readLine(input);
                            GameScreen.showError(errorMsg);
                        } else {
                            // Server available - read the entries and the server lists
                            String handshakeMsg = NetHelper.readLine(input);

                            // The reads must follow the server's order: handshake message, line
                            // count, that many lines, last line, server table, addresses. A non-numeric
                            // count throws and shows the connection error. A negative count reads
                            // no lines.
                            int lineCount = Integer.parseInt(NetHelper.readLine(input));
                            StringBuffer buffer = new StringBuffer();
                            for (int i = 0; i < lineCount; i++) {
                                buffer.append(NetHelper.readLine(input)).append("\n");
                            }

                            String seedKey = NetHelper.readLine(input);
                            // The old contents are cleared first, so entries ends with exactly
                            // three items in order; for example, a count of 2 with lines "a" and
                            // "b" stores "a\nb\n" as the second item.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(handshakeMsg);
                            ListStore.entries.addElement(buffer.toString());
                            ListStore.entries.addElement(seedKey);

                            String serverTable = NetHelper.readLine(input);
                            String addressLine = NetHelper.readLine(input);

                            String[] addressParts = NetHelper.split(addressLine, ",");
                            for (int i = 0; i < addressParts.length; i++) {
                                // For example, "x, y" yields "x" and "y".
                                addresses.addElement(addressParts[i].trim());
                            }

                            GameScreen.pendingScreen = null;
                            
                            try {
                                String[] servers = NetHelper.split(serverTable, ",");
                                // The five arrays share one index, so slot i of each describes the
                                // same server entry.
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];

                                for (int i = 0; i < servers.length; i++) {
                                    // Each entry needs the form name:host:port:flag, such as
                                    // "S1:h:8080:1". Fewer fields, or a port outside the short
                                    // range, for example 40000, throws and falls to the catch
                                    // below.
                                    String[] fields = NetHelper.split(servers[i].trim(), ":");
                                    GameMidlet.serverNames[i] = fields[0];
                                    GameMidlet.serverHosts[i] = fields[1];
                                    GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                                    // The id is simply the entry's position in the table.
                                    GameMidlet.serverIds[i] = i;
                                }

                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // This is the only place the loop is ended.
                                running = false;
                            } catch (Exception ex) {
                                // running stays true, so the next pass retries; entries and
                                // addresses keep what this pass stored.
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        // This runs on every path, and close failures are ignored so they never
                        // replace the real error.
                        if (connection != null) {
                            try {
                                connection.close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Failures in opening, reading or parsing the count all end here, and the loop
                    // retries after the delay.
                    ex.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception ex) {
            }
        }
    }

}
