/*
 * Fetches the server list over a socket and boots the game once it loads; a separate instance
 * method builds a cached key from a host template. loadServers runs while running is true, sleeps,
 * connects, sends the handshake and reads a status line. On "1" it fills ListStore.entries and
 * addresses, parses the server entries into parallel GameMidlet arrays, then starts resources,
 * screens and login before clearing running. Any failure shows an error and the loop tries again
 * after the next sleep. getKey puts delay into each "#" of reader.host, in seconds for three
 * connectAttempts values, and keeps the first result.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader28 {

    public int delay;
    public ServerListLoader29 reader;
    /**
     * Set on the first getKey call and never reset, so later changes to delay or reader do not
     * change the returned key.
     */
    private String key;
    /**
     * Controls the loop in loadServers; the caller must set it true first, and it is cleared only
     * after a fully successful load.
     */
    public static boolean running;
    public static boolean responseOk;
    public static StringList addresses = new StringList();
    public static boolean handshakeSent;

    public final String getKey() {
        if (key == null) {
            // Example: delay 2500 and host "h#" give "h2500", but with connectAttempts 62 the
            // float division gives "h2.5".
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
        // The sleep comes before every attempt, so even the first connection waits 3120 ms, and a
        // failed attempt waits again before retrying.
        while (running) {
            try {
                // handshakeSent becomes true after the first handshake, so the logo shows only before it.
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                Thread.sleep(3120L);
                final String address = "203.0.113.10";
                final int port = 8080;
                try {
                    final SocketClient socket = NetHelper.openConnection(address, port);
                    // Clearing this just before the check below means the handshake is written on
                    // every connection.
                    responseOk = false;
                    OutputStream out = null;
                    try {
                        out = socket.getOutputStream();
                        final InputStream in = socket.getInputStream();
                        // The handshake is sent on each new connection;
                        // responseOk is then overwritten by the reply.
                        if (!responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            handshakeSent = true;
                        }
                        // Any status other than "1" after trimming counts as failure, and the next
                        // line is read as the error text.
                        responseOk = NetHelper.readLine(in).trim().equals("1");
                        if (!responseOk) {
                            final String errMsg = NetHelper.readLine(in);
                            GameScreen.showError(errMsg);
                        } else {
                            // The reply after "1" is a line, a line count, that many lines, a
                            // last line, the server entries, then a comma list.
                            final String info = NetHelper.readLine(in);
                            // A non-numeric count throws NumberFormatException, which the catch at
                            // 114 reports as a connection error before the loop retries.
                            final int lineCount = Integer.parseInt(NetHelper.readLine(in));
                            final StringBuffer body = new StringBuffer();
                            for (int n = 0; n < lineCount; ++n) {
                                body.append(NetHelper.readLine(in)).append("\n");
                            }
                            final String last = NetHelper.readLine(in);
                            // Stored in this fixed order, so readers of ListStore.entries index by
                            // position.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(body.toString());
                            ListStore.entries.addElement(last);
                            final String serversLine = NetHelper.readLine(in);
                            final String[] addressParts = NetHelper.split(NetHelper.readLine(in), ",");
                            for (int j = 0; j < addressParts.length; ++j) {
                                addresses.addElement(addressParts[j].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {

                                    String[] entries = NetHelper.split(serversLine, ",");
                                    GameMidlet.serverNames = new String[entries.length];
                                    GameMidlet.serverHosts = new String[entries.length];
                                    GameMidlet.serverPorts = new short[entries.length];
                                    GameMidlet.serverFlags = new byte[entries.length];
                                    GameMidlet.serverIds = new int[entries.length];

                                    // each entry is name:value:port:flag
                                    for(int idx = 0; idx < entries.length; ++idx) {
                                        // Example: "A:h:8080:1" gives name A, host h, port 8080,
                                        // flag 1. Fewer than four parts, or a port above 32767,
                                        // throws and is caught at 101.
                                        String[] parts = NetHelper.split(entries[idx].trim(), ":");
                                        GameMidlet.serverNames[idx] = parts[0];
                                        GameMidlet.serverHosts[idx] = parts[1];
                                        GameMidlet.serverPorts[idx] = Short.parseShort(parts[2]);
                                        GameMidlet.serverFlags[idx] = Byte.parseByte(parts[3]);
                                        // Ids are only the entry's position in the list.
                                        GameMidlet.serverIds[idx] = idx;
                                    }
                                    GameMidlet.applyServerList();
                                    ResourceLoader.load();
                                    GameScreen.initialize();
                                    GameScreen.loginScreen.start();
                                    // Reached only after every startup call above succeeds, which
                                    // ends the loop.
                                    running = false;

                            } catch (Exception loadError) {
                                // ListStore.entries and addresses are already replaced at this
                                // point, and running stays true, so the next pass fetches
                                // everything again.
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }

                    } finally {
                        // Close errors are ignored so they cannot hide the result of the read.
                        if (socket != null) {
                            try {
                                socket.close();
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
