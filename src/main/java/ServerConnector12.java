/*
 * Fetches a server list and start-up texts from a fixed host, then hands them to the game and
 * starts the login screen. runLoop repeats one attempt at a time, on a delay, until it succeeds.
 * Each attempt connects, sends the handshake and checks the reply. On success it reads three text
 * entries into ListStore.entries, an address list into addresses, and a server table into parallel
 * GameMidlet arrays. Instances only hold the seven values passed to the constructor. The caller
 * must set running to true before calling runLoop, or the loop body never runs.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerConnector12 {
    public int kind;
    public int monsterKind;
    public int map;
    public String name;
    public String text;
    public int done;
    public int needed;
    
    /**
     * Read by runLoop as its loop condition; runLoop sets it to false itself only after the whole
     * list has loaded.
     */
    public static boolean running;
    public static boolean responseOk;
    public static StringList addresses;
    /**
     * Nothing here resets this once it is true, so the logo shows only on attempts before the
     * first handshake.
     */
    public static boolean handshakeSent;

    static {
        // Created once when the class loads; each authenticated attempt clears and refills this
        // same list.
        addresses = new StringList();
    }

    /**
     * Stores each argument in the field of the same name; kind is widened from byte to int.
     */
    public ServerConnector12(byte kind, int monsterKind, int map, String name, String text, int done, int needed) {
        super();
        this.needed = needed;
        this.map = map;
        this.kind = kind;
        this.name = name;
        this.text = text;
        this.done = done;
        this.monsterKind = monsterKind;
    }

    /**
     * Retries until a full server list has loaded. Only a successful load clears running, and any
     * failure keeps the loop going.
     */
    public static void runLoop() {
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // The delay also comes before the first attempt. An interrupt lands in the empty
                // outer catch, so the loop simply continues.
                Thread.sleep(3120L);

                String host = "203.0.113.1";
                int port = 8080;

                try {
                    SocketClient conn = NetHelper.openConnection(host, port);
                    // Because this is reset on every connection, the check below passes and the
                    // handshake goes out on each attempt.
                    responseOk = false;
                    try {
                        OutputStream output = conn.getOutputStream();
                        InputStream input = conn.getInputStream();

                        
                        // The handshake goes out only while not authenticated. handshakeSent then
                        // stops the logo from showing on later attempts.
                        if (!responseOk) {
                            NetHelper.writeLine(output, Protocol.handshake);
                            handshakeSent = true;
                        }

                        String authResult = NetHelper.readLine(input).trim();
                        // Only the exact text "1" after trimming counts as success; for example,
                        // "1\r" passes.
                        responseOk = authResult.equals("1");

                        if (!responseOk) {
                            String errorMsg = NetHelper.readLine(input);
                            GameScreen.showError(errorMsg);
                        } else {
                            
                            String info = NetHelper.readLine(input);
                            
                            // Đọc lines
                            int lineCount = Integer.parseInt(NetHelper.readLine(input));
                            StringBuffer lines = new StringBuffer();
                            for (int i = 0; i < lineCount; i++) {
                                lines.append(NetHelper.readLine(input)).append("\n");
                            }
                            
                            String last = NetHelper.readLine(input);
                            
                            
                            // Clearing before adding keeps info, lines and last at indexes 0, 1
                            // and 2.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(lines.toString());
                            ListStore.entries.addElement(last);

                            // Đọc danh sách server
                            String serverTable = NetHelper.readLine(input);

                            String addressLine = NetHelper.readLine(input);
                            String[] idParts = NetHelper.split(addressLine, ",");
                            for (int i = 0; i < idParts.length; i++) {
                                // Each part is trimmed, so "x, y" stores "x" and "y".
                                addresses.addElement(idParts[i].trim());
                            }
                            GameScreen.pendingScreen = null;

                            // Parse danh sách server, mỗi mục dạng a:b:short:byte
                            try {
                                String[] servers = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];

                                for (int _i = 0; _i < servers.length; _i++) {
                                    // An entry "S1:h:14445:0" gives name S1, host h, port 14445,
                                    // flag 0 and id equal to its position. A port above 32767 or
                                    // fewer than four parts throws and lands in the catch below,
                                    // leaving running true so the loop retries.
                                    String[] parts = NetHelper.split(servers[_i].trim(), ":");
                                    GameMidlet.serverNames[_i] = parts[0];
                                    GameMidlet.serverHosts[_i] = parts[1];
                                    GameMidlet.serverPorts[_i] = Short.parseShort(parts[2]);
                                    GameMidlet.serverFlags[_i] = Byte.parseByte(parts[3]);
                                    GameMidlet.serverIds[_i] = _i;
                                }
                                // These calls run only after every array is filled, and running is
                                // cleared only if all of them finish without throwing.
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
                        // Closes the connection whether or not the attempt succeeded; errors from
                        // close are ignored.
                        if (conn != null) {
                            try { conn.close(); } catch (Exception e) { }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) { }
        }
    }
}
