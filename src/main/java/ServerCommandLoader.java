/*
 * Keeps a table of item templates keyed by their short id, and runs a polling loop that fetches a
 * server list over a socket and then hands the game to its login screen. register stores a
 * template under its id, lookup fetches it back, and getDelay reads the rangeStart of the found
 * template. pollServer relies on the static flags: running must be true before the call or the
 * loop never runs, and it is cleared only once a full reply has been parsed and startup has
 * finished.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerCommandLoader {
    
    // Danh s\u00E1ch l\u01B0u tr\u1EEF c\u00E1c l\u1EC7nh
    public static ServerListLoader38 templates = new ServerListLoader38();
     public static boolean running;
     /**
      * True only when the first reply line, trimmed, equals "1"; reset to false on every new
      * connection.
      */
     public static boolean responseOk;
     public static StringList addresses = new StringList();
    /**
     * Set once the handshake is written; after that, later passes of the loop skip the timed logo.
     */
    public static boolean handshakeSent;
    // \u0110\u0103ng k\u00FD m\u1ED9t l\u1EC7nh m\u1EDBi
    public static void register(ItemTemplate template) {
        templates.putCached(new Short(template.id), template);
    }
    
    // L\u1EA5y th\u00F4ng tin l\u1EC7nh t\u1EEB ID
    public static ItemTemplate lookup(short id) {
        return (ItemTemplate) templates.getCached(new Short(id));
    }
    
    // Ph\u01B0\u01A1ng th\u1EE9c h\u1ED7 tr\u1EE3 \u0111\u1EC3 l\u1EA5y delay
    public static short getDelay(short id) {
        // Reads the template's rangeStart field, so it depends on lookup finding a template
        // registered under this id.
        return lookup(id).rangeStart;
    }
    // K\u1EBFt n\u1ED1i t\u1EDBi server v\u00E0 t\u1EA3i danh s\u00E1ch server cho \u0111\u1EBFn khi th\u00E0nh c\u00F4ng
    public static void pollServer() {
        // Loops until line 95 clears running after a full reply and startup; any failure waits
        // and reconnects, and the outer catch swallows everything, including an interrupted sleep.
        while(running) {
            try {
                if(!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
               
                try {
                   SocketClient client = NetHelper.openConnection(host, port);
                   responseOk = false;
                    try {
                        OutputStream out = client.getOutputStream();
                        InputStream in = client.getInputStream();
                        
                        // The request is sent on each new connection.
                        if(!responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                              handshakeSent = true;
                        }
                        
                        // The status line picks the branch: " 1 " trims to "1" and the list is
                        // read, while any other value makes the next line the error text shown to
                        // the user.
                        responseOk = NetHelper.readLine(in).trim().equals("1");
                        if(!responseOk) {
                            GameScreen.showError(NetHelper.readLine(in));
                        } else {
                            String info = NetHelper.readLine(in);
                            // A non-numeric count throws NumberFormatException, which reaches the
                            // outer handler below; it shows the connection error and the loop
                            // retries.
                            int lineCount = Integer.parseInt(NetHelper.readLine(in));
                              StringBuffer sb = new StringBuffer();
                            for(int i = 0; i < lineCount; i++) {
                                sb.append(NetHelper.readLine(in)).append("\n");
                            }
                            
                            String last = NetHelper.readLine(in);
                            // Appended in this order on every "1" reply, to lists cleared first, so a
                            // reconnect after a parse failure adds no second set, nor to addresses.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(sb.toString());
                            ListStore.entries.addElement(last);
                              String serverTable = NetHelper.readLine(in);
                            String addressLine = NetHelper.readLine(in);
                            
                            // Each comma-separated part is trimmed, so "a, b" adds "a" and "b".
                            String[] addressParts = NetHelper.split(addressLine, ",");
                            for(int i = 0; i < addressParts.length; i++) {
                                addresses.addElement(addressParts[i].trim());
                            }
                            
                            GameScreen.pendingScreen = null;
                            try {
                                 String[] servers = NetHelper.split(serverTable, ",");
                                    GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];
                                
                                  for(int i = 0; i < servers.length; i++) {
                                    // Each entry must hold name, host, port and flag separated by
                                    // colons; "S1:h:14444:0" gives port 14444 and flag 0, while
                                    // fewer than four fields or a port above 32767 throws into the
                                    // catch below.
                                    String[] fields = NetHelper.split(servers[i].trim(), ":");
                                    GameMidlet.serverNames[i] = fields[0];
                                    GameMidlet.serverHosts[i] = fields[1];
                                    GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                                    // Ids are just positions in the table, so the second entry
                                    // gets id 1.
                                    GameMidlet.serverIds[i] = i;
                                 }
                                 
                                    GameMidlet.applyServerList();
                                    ResourceLoader.load();
                                    GameScreen.initialize();
                                    GameScreen.loginScreen.start();
                                    // Cleared only after every startup step returns, so a failure
                                    // in any of them leaves the loop retrying.
                                    running = false;
                               
                            } catch (Exception e) {
                                 // A bad server table shows this error but leaves running true, so
                                 // the whole request repeats after the next sleep.
                                 GameScreen.showError("L\u1ED7i load danh s\u00E1ch server");
                        
                         }
                     }
                    
                    } finally {
                        // Closing in finally releases the socket whether parsing finished or
                        // threw; errors from close are ignored.
                        if(client != null) {
                            try { client.close(); } catch (Exception exx) { }
                        }
                    }
                } catch (Exception ex) {
                    // Connection and read failures are reported, and the loop continues with a
                    // fresh connection after the next sleep.
                    ex.printStackTrace();
                    GameScreen.showError("Kh\u00F4ng th\u1EC3 k\u1EBFt n\u1ED1i t\u1EDBi server");
                }
            } catch (Exception ex) { }
        }
    }
}
