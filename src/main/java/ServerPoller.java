/*
 * Fetches the game's server list at startup by polling a fixed host and port until a reply parses
 * fully. It does this in three near-identical loops that share the static running flag. Each pass
 * may show the timed logo, sleeps 3120 ms, opens a socket, writes Protocol.handshake and reads a
 * status line. On "1" it reads a three-part notice into ListStore.entries, an address list into a
 * StringList and a server table into the parallel GameMidlet server arrays, then hands off to the
 * login screen and clears running. Any error shows a message and the loop tries again.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerPoller {

    /**
     * Loop condition for all three poll methods; each sets it false only after the server list and
     * the follow-up startup calls succeed, so a failing pass repeats.
     */
    public static boolean running;
    /**
     * Set false just before each request and true only when the status line trims to "1"; it
     * selects between the error branch and the list branch.
     */
    public static boolean responseOk;
    /**
     * Filled from the comma-separated line after the server table; cleared together with
     * ListStore.entries so addresses from an earlier reply never mix with a new one.
     */
    public static StringList addresses = new StringList();
    public String serverHost;
    public int retryCount;
    public String serverName;
    public static boolean handshakeSent;

    /**
     * Runs on the calling thread until running is false, so each retry blocks for at least the
     * 3120 ms sleep plus the network round trip.
     */
    public static void pollServer() {
        while (running) {
            try {
                // handshakeSent stays true once the first request is written, so the logo only shows
                // before that.
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // Waits before every attempt, including the first; an interrupt here lands in the
                // outer catch and the loop simply goes round again.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    // A failure to connect, or any exception while reading outside the inner parse
                    // try, reaches the catch below, which prints the trace and shows the
                    // connection error.
                    SocketClient socket = NetHelper.openConnection(host, port);
                    responseOk = false;
                    try {
                        OutputStream outputStream = socket.getOutputStream();
                        InputStream inputStream = socket.getInputStream();
                        // The request is written on every pass; the reply
                        // is read either way.
                        if (!responseOk) {
                            NetHelper.writeLine(outputStream, Protocol.handshake);
                            handshakeSent = true;
                        }
                        // "1" means the server is open; anything else is followed by an error message
                        responseOk = NetHelper.readLine(inputStream).trim().equals("1");
                        if (!responseOk) {
                            // On a non-"1" status the next line is taken as the error text;
                            // running stays true, so once the finally closes the socket the loop
                            // retries.
                            GameScreen.showError(NetHelper.readLine(inputStream));
                        } else {
                            String line = NetHelper.readLine(inputStream);
                            // The reply body is a count followed by that many lines; a non-numeric
                            // count throws NumberFormatException, which is reported as a
                            // connection error, not a list error.
                            int lineCount = Integer.parseInt(NetHelper.readLine(inputStream));
                            StringBuffer skillPointBuffer1 = new StringBuffer();
                            for (int index = 0; index < lineCount; ++index) {
                                // Each body line gets a trailing newline, so a count of 2 with
                                // lines "a" and "b" yields "a\nb\n", and a count of 0 yields an
                                // empty string.
                                skillPointBuffer1.append(NetHelper.readLine(inputStream)).append("\n");
                            }
                            String last = NetHelper.readLine(inputStream);
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            // ListStore.entries ends with exactly three elements in fixed order:
                            // header line, joined body, last line.
                            ListStore.entries.addElement(line);
                            ListStore.entries.addElement(skillPointBuffer1.toString());
                            ListStore.entries.addElement(last);
                            // line is reused here for the server table, which arrives before the
                            // address line.
                            line = NetHelper.readLine(inputStream);
                            last = NetHelper.readLine(inputStream);
                            String[] serverAddresses = NetHelper.split(last, ",");
                            for (int index = 0; index < serverAddresses.length; ++index) {
                                // Addresses are appended to addresses, cleared above.
                                addresses.addElement(serverAddresses[index].trim());
                            }
                            // Cleared before the table is parsed, so it is null even when the
                            // parsing below fails.
                            GameScreen.pendingScreen = null;
                            try {
                                // each entry is "name:value:short:byte"
                                String[] serverEntries = NetHelper.split(line, ",");
                                // Five parallel arrays, all sized to the entry count and indexed
                                // alike, are replaced before parsing; a bad entry leaves them
                                // partly filled when the catch runs.
                                GameMidlet.serverNames = new String[serverEntries.length];
                                GameMidlet.serverHosts = new String[serverEntries.length];
                                GameMidlet.serverPorts = new short[serverEntries.length];
                                GameMidlet.serverFlags = new byte[serverEntries.length];
                                GameMidlet.serverIds = new int[serverEntries.length];
                                int index = 0;
                                while (index < serverEntries.length) {
                                    // For "A:h:7001:2" the fields give name "A", host "h", port
                                    // 7001 and flag 2; fewer than four fields, a port above 32767
                                    // or a flag above 127 throws, and all of these end in the
                                    // list-load error.
                                    String[] fields = NetHelper.split(serverEntries[index].trim(), ":");
                                    GameMidlet.serverNames[index] = fields[0];
                                    GameMidlet.serverHosts[index] = fields[1];
                                    GameMidlet.serverPorts[index] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[index] = Byte.parseByte(fields[3]);
                                    // Post-increment stores the current index as the id and then
                                    // advances the loop, so ids run 0, 1, 2 in entry order.
                                    GameMidlet.serverIds[index] = index++;
                                }
                                // The hand-off runs only after every array slot is set; an
                                // exception from any of these calls is caught below as a list
                                // error and running stays true.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // Cleared last so the loop ends only after the login screen has
                                // started.
                                running = false;
                            } catch (Exception exception) {
                                GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
                            }
                        }
                    } finally {
                        // Closing in finally runs for the error branch, the success branch and
                        // exceptions alike; close failures are ignored so they cannot replace the
                        // outcome.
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
                    // The continue is the last statement of the loop body, so it has the same
                    // effect as falling through.
                    continue;
                }
            }
            catch (Exception exception) {
            }
        }
    }

    public int offset;
    public int errorCode;

    /**
     * pollServer2's counterpart of responseOk.
     */
    public static boolean poll2ResponseOk;
    /**
     * Address list filled by pollServer2 instead of addresses.
     */
    public static StringList poll2Addresses = new StringList();
    /**
     * Set by pollServer2 once the handshake is written, and also overwritten by pollServer3 with
     * its status-line result, so the logo checks of both methods read this same flag.
     */
    public static boolean loaded;

    /**
     * Same exchange and hand-off as pollServer, written with an early continue on a bad status;
     * that continue still passes through the finally, so the socket is closed before the next
     * pass.
     */
    public static void pollServer2() {
        while (running) {
            try {
                if (!loaded) {
                    GameScreen.showTimedLogo();
                }

                Thread.sleep(3120L);

                String host = "203.0.113.10";
                int port = 8080;

                try {
                    SocketClient client = NetHelper.openConnection(host, port);
                    poll2ResponseOk = false;
                    try {
                        OutputStream out = client.getOutputStream();
                        InputStream in = client.getInputStream();

                        // The request is written only while poll2ResponseOk is false, and loaded then
                        // stays true so the logo is not shown again.
                        if (!poll2ResponseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            loaded = true;
                        }

                        poll2ResponseOk = NetHelper.readLine(in).trim().equals("1");

                        if (!poll2ResponseOk) {
                            GameScreen.showError(NetHelper.readLine(in));
                            continue;
                        }

                        String title = NetHelper.readLine(in);

                        // As in pollServer, a bad count escapes to the connection-error catch.
                        int count = Integer.parseInt(NetHelper.readLine(in));

                        StringBuffer buf = new StringBuffer();
                        for (int i = 0; i < count; i++) {
                            buf.append(NetHelper.readLine(in)).append("\n");
                        }
                        String footer = NetHelper.readLine(in);

                        // Each pass that gets this far replaces the three elements.
                        ListStore.entries.removeAllElements();
                        poll2Addresses.removeAllElements();
                        ListStore.entries.addElement(title);
                        ListStore.entries.addElement(buf.toString());
                        ListStore.entries.addElement(footer);

                        // The server table line comes before the address line, which is read and
                        // split next.
                        String serverList = NetHelper.readLine(in);

                        String lockLine = NetHelper.readLine(in);
                        String[] locked = NetHelper.split(lockLine, ",");
                        for (int i = 0; i < locked.length; i++) {
                            poll2Addresses.addElement(locked[i].trim());
                        }

                        GameScreen.pendingScreen = null;

                        try {
                            String[] entries = NetHelper.split(serverList, ",");
                            GameMidlet.serverNames = new String[entries.length];
                            GameMidlet.serverHosts = new String[entries.length];
                            GameMidlet.serverPorts = new short[entries.length];
                            GameMidlet.serverFlags = new byte[entries.length];
                            GameMidlet.serverIds = new int[entries.length];

                            // Here the id is plain i, the same 0-based sequence that pollServer
                            // produces.
                            for (int i = 0; i < entries.length; i++) {
                                String[] fields = NetHelper.split(entries[i].trim(), ":");
                                GameMidlet.serverNames[i] = fields[0];
                                GameMidlet.serverHosts[i] = fields[1];
                                GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                                GameMidlet.serverIds[i] = i;
                            }

                            GameMidlet.applyServerList();
                            ResourceLoader.load();
                            GameScreen.initialize();
                            GameScreen.loginScreen.start();
                            running = false;
                        } catch (Exception e) {
                            GameScreen.showError("Lỗi load danh sách server");
                        }
                    } finally {
                        if (client != null) {
                            try { client.close(); } catch (Exception ignore) {}
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {
                // swallow to keep loop alive for retries
            }
        }
    }

    public int mode;
    public String[] hostNames;
    public String[] paths;
    public String[] names;
    public short[] codes;
    public short count;
    /**
     * Address list filled by pollServer3.
     */
    public static StringList poll3Addresses;
    /**
     * pollServer3's flag: reset when a socket opens and set after the hello is written, so at the
     * loop top it is false only before any connection opens or after a write failed.
     */
    public static boolean poll3HandshakeSent;

    static {
        poll3Addresses = new StringList();
    }

    /**
     * Stores mode, names, codes and count as given, and wraps hostName with TextRenderer.normal
     * and path with TextRenderer.small, both at width 155, into line arrays.
     */
    public ServerPoller(final short version, final byte mode, final String hostName, final String path, final String[] names, final short[] codes, final short count) {
        this.mode = mode;
        this.hostNames = TextRenderer.normal.wrapText(hostName, 155);
        this.paths = TextRenderer.small.wrapText(path, 155);
        this.names = names;
        this.codes = codes;
        this.count = count;
    }

    /**
     * Third copy of the polling loop; its status result goes into loaded rather than a flag of its
     * own, and its addresses go into poll3Addresses.
     */
    public static void pollServer3() {
        while (ServerPoller.running) {
            try {
                if (!ServerPoller.poll3HandshakeSent) {
                    GameScreen.showTimedLogo();
                }
                Thread.sleep(3120L);
                final String host = "203.0.113.10";
                final int port = 8080;
                try {
                    final SocketClient socket = NetHelper.openConnection(host, port);
                    ServerPoller.poll3HandshakeSent = false;
                    try {
                        final OutputStream out = socket.getOutputStream();
                        final InputStream in = socket.getInputStream();
                        // The hello goes out on each new connection. Once
                        // poll3HandshakeSent is set, later retries skip the timed logo.
                        if (!ServerPoller.poll3HandshakeSent) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            ServerPoller.poll3HandshakeSent = true;
                        }
                        // The server answers "1" when the list follows, otherwise an error message
                        ServerPoller.loaded = NetHelper.readLine(in).trim().equals("1");
                        if (!ServerPoller.loaded) {
                            GameScreen.showError(NetHelper.readLine(in));
                        } else {
                            final String info = NetHelper.readLine(in);
                            final int lineCount = Integer.parseInt(NetHelper.readLine(in));
                            final StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < lineCount; ++i) {
                                sb.append(NetHelper.readLine(in)).append("\n");
                            }
                            final String last = NetHelper.readLine(in);
                            ListStore.entries.removeAllElements();
                            ServerPoller.poll3Addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(sb.toString());
                            ListStore.entries.addElement(last);
                            // Read now to keep the stream in order, but only parsed after the
                            // poll3Addresses list.
                            final String serverTable = NetHelper.readLine(in);
                            // Addresses are trimmed one by one, so "x, y" stores "x" and "y".
                            final String[] parts = NetHelper.split(NetHelper.readLine(in), ",");
                            for (int i = 0; i < parts.length; ++i) {
                                ServerPoller.poll3Addresses.addElement(parts[i].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {
                                final String[] entries = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[entries.length];
                                GameMidlet.serverHosts = new String[entries.length];
                                GameMidlet.serverPorts = new short[entries.length];
                                GameMidlet.serverFlags = new byte[entries.length];
                                GameMidlet.serverIds = new int[entries.length];
                                // Each entry is split on ':' into name, host, port and flag, the
                                // same layout the other two methods expect.
                                for (int j = 0; j < entries.length; ++j) {
                                    final String[] fields = NetHelper.split(entries[j].trim(), ":");
                                    GameMidlet.serverNames[j] = fields[0];
                                    GameMidlet.serverHosts[j] = fields[1];
                                    GameMidlet.serverPorts[j] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[j] = Byte.parseByte(fields[3]);
                                    GameMidlet.serverIds[j] = j;
                                }
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // Because running is static and shared, clearing it here also
                                // stops either of the other poll loops at their next loop check.
                                ServerPoller.running = false;
                            } catch (Exception e) {
                                GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
                            }
                        }
                    } finally {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
                }
            } catch (Exception e3) {
                // An interrupted sleep or a failing logo call just restarts the loop.
                continue;
            }
        }
    }
}
