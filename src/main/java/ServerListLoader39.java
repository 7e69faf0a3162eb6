import java.io.InputStream;
import java.io.OutputStream;

final public class ServerListLoader39 {

    public short code;
    public short rank;
    public String name;
    public boolean loaded = false;
    public static boolean running = false;
    public static boolean responseOk;             // true when the last reply was "1" followed by the full server data
    public static StringList addresses = new StringList(); // trimmed entries of a comma-separated list from the reply
    public static boolean handshakeSent;       // set once the handshake has been sent

    /**
     * Khởi tạo một server entry.
     */
    public ServerListLoader39(String serverName, short code, short rank) {
        this.code = code;
        this.rank = rank;
        this.name = serverName;
    }
    

    /**
     * Retries until running is cleared, which happens only after a full server list has loaded and
     * the game has started. Does nothing unless running is set true before the call.
     */
    public static void connectLoop() {
        while (running) {
            try {
                // Show logo until the handshake has been sent
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // Runs before every attempt, including the first. An interrupted sleep falls to
                // the outer catch, and the loop tries again.
                Thread.sleep(3120L);
                
                // Connection parameters
                String host = "203.0.113.10";
                int port = 8080;
                
                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    responseOk = false;
                    try {
                        OutputStream out = socket.getOutputStream();
                        InputStream in    = socket.getInputStream();

                        // Send the handshake on each new connection
                        if (!responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            handshakeSent = true;
                        }
                        
                        // Process responses in sequence
                        responseOk = NetHelper.readLine(in).trim().equals("1");
                        
                        // responseOk starts false on each new connection, so a retry after a "1"
                        // reply that failed while parsing sends the handshake again.
                        if (!responseOk) {
                            // Server sent a single message to show
                            String message = NetHelper.readLine(in);
                            GameScreen.showError(message);
                        } else {
                            // Full batch mode: load and apply server configuration
                            
                            // 1. Read first label
                            String info               = NetHelper.readLine(in);
                            
                            // 2. Read server info
                            int srvInfoCount = Integer.parseInt(NetHelper.readLine(in)); // Description line count
                            // Each description line keeps a trailing newline, e.g. count 2 gives
                            // "a\nb\n". A count of zero or less reads no lines, and a non-numeric
                            // count throws to the connection catch.
                            StringBuffer lines = new StringBuffer();
                            for (int i = 0; i < srvInfoCount; i++) {
                                lines.append(NetHelper.readLine(in)).append("\n");
                            }
                            
                            // 3. Read next line
                            String last = NetHelper.readLine(in);
                            // These appends, like addresses below, go to lists cleared first,
                            // so a retried pass does not add its entries again.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(lines.toString());
                            ListStore.entries.addElement(last);
                            
                            // 4. Read server list in compact form: a:b:c:d,...
                            String serverTable = NetHelper.readLine(in);
                            
                            // 5. Read address list in compact form
                            String addressLine = NetHelper.readLine(in);  // Compact list, comma-separated
                            String[] addressParts = NetHelper.split(addressLine, ",");
                            for (int j = 0; j < addressParts.length; j++) {
                                addresses.addElement(addressParts[j].trim());
                            }
                            
                            // Clear pending screen
                            GameScreen.pendingScreen = null;
                            
                            // 6. Populate server list from compact format
                            int idxCounter = 0; //Index counter for ordering
                            
                            try {
                                String[] servers = NetHelper.split(serverTable, ",");
                                
                                // Allocating arrays based on the number of servers
                                GameMidlet.serverNames  = new String[servers.length];
                                GameMidlet.serverHosts     = new String[servers.length]; 
                                GameMidlet.serverPorts  = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds  = new int[servers.length];
                                
                                for (int k = 0; k < servers.length; k++) {
                                    String[] parts = NetHelper.split(servers[k].trim(), ":");
                                                                    
                                    GameMidlet.serverNames[k]  = parts[0];
                                    GameMidlet.serverHosts[k]     = parts[1];
                                    GameMidlet.serverPorts[k]  = Short.parseShort(parts[2]);
                                    GameMidlet.serverFlags[k]    = Byte.parseByte(parts[3]);
                                    // Always equals k, since the counter starts at 0 and rises
                                    // once per entry.
                                    GameMidlet.serverIds[k]  = idxCounter++;          // incremental index
                                }

                                
                                // Khởi tạo và bắt đầu game
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                
                                // Ends the loop. Any exception before this point leaves running
                                // true, so a new attempt follows.
                                running = false;
                                
                            } catch (Exception e) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        // Đảm bảo đóng kết nối trong mọi trường hợp
                        if (socket != null) {
                            try {
                                // Close errors are swallowed so they do not replace the outcome of
                                // the exchange.
                                socket.close();
                            } catch (Exception e) {
                                // Bỏ qua lỗi đóng kết nối
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any read or parse failure outside the list block also ends up here.
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
                
            } catch (Exception e) {
                // Other errors (e.g. an interrupted sleep) are ignored; the loop retries
            }
        }
    }
    
}
