import java.io.InputStream;
import java.io.OutputStream;

public final class ServerCommandLoader {
    
    // Danh s\u00E1ch l\u01B0u tr\u1EEF c\u00E1c l\u1EC7nh
    public static cq commandMap = new cq();
     public static boolean loadPending;
     public static boolean configSent;
     public static bo serverList = new bo();
    public static boolean serverListLoaded;
    // \u0110\u0103ng k\u00FD m\u1ED9t l\u1EC7nh m\u1EDBi
    public static void register(aK command) {
        commandMap.putCached(new Short(command.code), command);
    }
    
    // L\u1EA5y th\u00F4ng tin l\u1EC7nh t\u1EEB ID
    public static aK lookup(short id) {
        return (aK) commandMap.getCached(new Short(id));
    }
    
    // Ph\u01B0\u01A1ng th\u1EE9c h\u1ED7 tr\u1EE3 \u0111\u1EC3 l\u1EA5y delay
    public static short getDelay(short id) {
        return lookup(id).rangeStart;
    }
    // K\u1EBFt n\u1ED1i t\u1EDBi server v\u00E0 t\u1EA3i danh s\u00E1ch server cho \u0111\u1EBFn khi th\u00E0nh c\u00F4ng
    public static void pollServer() {
        // Loops until line 95 clears loadPending after a full reply and startup; any failure waits
        // and reconnects, and the outer catch swallows everything, including an interrupted sleep.
        while(loadPending) {
            try {
                if(!serverListLoaded) {
                    as.showTimedLogo();
                }
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
               
                try {
                   aW client = ct.openConnection(host, port);
                     Object holder = null;
                    try {
                        OutputStream out = client.getOutputStream();
                        InputStream in = client.getInputStream();
                        
                        // The request is sent only while configSent is false; after a "1" reply, a
                        // retry just reads the status line again.
                        if(!configSent) {
                            ct.writeLine(out, aV.request);
                              // Once the first request is sent, the timed logo is no longer shown
                              // on later passes.
                              serverListLoaded = true;
                        }
                        
                        // The status line must be "1"; anything else means the next line is an
                        // error message.
                        configSent = ct.readLine(in).trim().equals("1");
                        if(!configSent) {
                            as.showError(ct.readLine(in));
                        } else {
                            String url = ct.readLine(in);
                            // Reads exactly this many lines and ends each with a newline, so "a"
                            // and "b" become "a\nb\n".
                            int lineCount = Integer.parseInt(ct.readLine(in));
                              StringBuffer sb = new StringBuffer();
                            for(int i = 0; i < lineCount; i++) {
                                sb.append(ct.readLine(in)).append("\n");
                            }
                            
                            String nstt = ct.readLine(in);
                            // Appended in this order on every "1" reply, so a reconnect after a
                            // parse failure appends a second set, as serverList does.
                            bq.values.addElement(url);
                            bq.values.addElement(sb.toString());
                            bq.values.addElement(nstt);
                              String _request = ct.readLine(in);
                            String _serversplits = ct.readLine(in);
                            
                            String[] _server = V.split(_serversplits, ",");
                            for(int i = 0; i < _server.length; i++) {
                                serverList.addElement(_server[i].trim());
                            }
                            
                            // Cleared before parsing, so it stays null even if parsing fails.
                            as.pendingScreen = null;
                            try {
                                 String[] serverDetails = V.split(_request, ",");
                                    GameMidlet.labels = new String[serverDetails.length];
                                GameMidlet.codes = new String[serverDetails.length];
                                GameMidlet.delays = new short[serverDetails.length];
                                GameMidlet.flags = new byte[serverDetails.length];
                                GameMidlet.orders = new int[serverDetails.length];
                                
                                  for(int i = 0; i < serverDetails.length; i++) {
                                    // Each entry is label:code:delay:flag, so "A:x:30:1" gives
                                    // delay 30 and flag 1. Fewer fields or an out-of-range number
                                    // throws and is handled at line 98.
                                    String[] details = V.split(serverDetails[i].trim(), ":");
                                    GameMidlet.labels[i] = details[0];
                                    GameMidlet.codes[i] = details[1];
                                    GameMidlet.delays[i] = Short.parseShort(details[2]);
                                    GameMidlet.flags[i] = Byte.parseByte(details[3]);
                                    GameMidlet.orders[i] = i;
                                 }
                                 
                                    GameMidlet.prepare();
                                    bF.load();
                                    as.initialize();
                                    as.gameState.start();
                                    loadPending = false;
                               
                            } catch (Exception e) {
                                 as.showError("L\u1ED7i load danh s\u00E1ch server");
                        
                         }
                     }
                    
                    } finally {
                        if(client != null) {
                            try { client.close2(); } catch (Exception exx) { }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    as.showError("Kh\u00F4ng th\u1EC3 k\u1EBFt n\u1ED1i t\u1EDBi server");
                }
            } catch (Exception ex) { }
        }
    }
}
