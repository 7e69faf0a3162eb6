/*
 * Animates a small sprite whose frame counter advances at a rate set by its state, and runs a
 * blocking loop that fetches a server list and client data over a socket. The loop retries every
 * 3120 ms until a reply is accepted and parsed. It then fills the static lists here and in
 * ListStore and GameMidlet, and starts the login screen. advance and paint share only the frames
 * counter, which paint multiplies by the tile height of the state's sheet.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader13 {
    private int frameIndex;
    private int unitSize;
    public int frames = 0;
    /**
     * Picks the sheet and step rate: 0 steps frames on every advance call, 1 to 5 on every second
     * call, and any other value never moves or draws.
     */
    private int state;
    private int tick = 0;
    public static boolean running = false;
    public static boolean responseOk = false;
    public static StringList addresses = new StringList();
    public static boolean handshakeSent = false;
    
    public ServerListLoader13(int frameIndex, int unitSize, int state) {
        this.frameIndex = frameIndex;
        this.unitSize = unitSize;
        this.state = state;
    }
    
    public final void advance() {
        if (this.state == 1) {
            // tick counts calls so that frames rises only on even ticks; three calls starting from
            // 0 raise frames by one.
            ++this.tick;
            if (this.tick % 2 == 0) {
                ++this.frames;
            }
        } else if (this.state == 0) {
            ++this.frames;
        } else if (this.state == 2 || this.state == 3 || this.state == 4 || this.state == 5) {
            ++this.tick;
            if (this.tick % 2 == 0) {
                ++this.frames;
            }
        }
    }
    
    public final void paint(ScaledGraphics graphics) {
        if (this.state == 0) {
            // The third argument steps by the tile height for each frame; for state 1 with frames
            // 2 it is 2 * 20 = 40.
            graphics.drawRegion(Registry.sheet0, 0, this.frames * 3, 3, 3, 0, this.frameIndex, this.unitSize, 0);
        } else if (this.state == 1) {
            graphics.drawRegion(Registry.sheet1, 0, this.frames * 20, 20, 20, 0, this.frameIndex, this.unitSize, 33);
        } else if (this.state == 2) {
            graphics.drawRegion(Registry.sheet2, 0, this.frames * 15, 14, 15, 0, this.frameIndex + 20, this.unitSize + 4, 20);
        } else if (this.state == 3) {
            // Shifting left by 3 multiplies by the 8-pixel tile height, so frames 3 gives 24.
            graphics.drawRegion(Registry.sheet3, 0, this.frames << 3, 8, 8, 0, this.frameIndex + 20, this.unitSize + 4, 20);
        } else if (this.state == 4) {
            graphics.drawRegion(Registry.sheet4, 0, this.frames << 3, 8, 8, 0, this.frameIndex + 20, this.unitSize + 4, 20);
        } else if (this.state == 5) {
            graphics.drawRegion(Registry.sheet5, 0, this.frames * 14, 14, 14, 0, this.frameIndex + 20, this.unitSize + 4, 20);
        }
    }
    
    /**
     * Blocks the calling thread until an accepted reply has been fully applied. The outer catch
     * swallows every exception, including an interrupted sleep, so the loop only ends when running
     * is false.
     */
    public static void runConnectLoop() {
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                Thread.sleep(3120);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    // Reset before the check below, so each connection sends the header again.
                    responseOk = false;
                    
                    try {
                        OutputStream output = socket.getOutputStream();
                        InputStream input = socket.getInputStream();
                        
                        // The header goes out on each new connection; handshakeSent stops the logo
                        // from being shown again.
                        if (!responseOk) {
                            NetHelper.writeLine(output, Protocol.handshake);
                            handshakeSent = true;
                        }
                        
                        // The server answers "1" when it accepts the client, otherwise an error message follows
                        responseOk = NetHelper.readLine(input).trim().equals("1");
                        
                        if (!responseOk) {
                            GameScreen.showError(NetHelper.readLine(input));
                        } else {
                            // Reads must follow the server's line order: info, a line count,
                            // that many lines, last, the server table, then the address list.
                            String info = NetHelper.readLine(input);
                            // A line that isn't a number throws here, and the connection-error
                            // path below handles it.
                            int lineCount = Integer.parseInt(NetHelper.readLine(input));
                            StringBuffer configBuffer = new StringBuffer();
                            
                            for (int i = 0; i < lineCount; i++) {
                                // Each line ends with a newline, so the lines "a" and "b" become
                                // "a\nb\n".
                                configBuffer.append(NetHelper.readLine(input)).append("\n");
                            }
                            
                            String last = NetHelper.readLine(input);
                            
                            // These lists are cleared and filled anew on every accepted connection.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            // Readers of ListStore.entries rely on this order: info at index 0,
                            // the joined block at 1 and last at 2.
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(configBuffer.toString());
                            ListStore.entries.addElement(last);
                            
                            String serverTable = NetHelper.readLine(input);
                            String[] addressParts = NetHelper.split(NetHelper.readLine(input), ",");
                            
                            for (int i = 0; i < addressParts.length; i++) {
                                addresses.addElement(addressParts[i].trim());
                            }
                            
                            GameScreen.pendingScreen = null;
                            
                            try {
                                // Each comma-separated entry must read name:host:port:flag. For
                                // example, "A:h:5000:1" gives the name A, the host h, port 5000
                                // and flag 1, and its list index becomes its id.
                                String[] servers = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];
                                
                                for (int i = 0; i < servers.length; i++) {
                                    String[] parts = NetHelper.split(servers[i].trim(), ":");
                                    GameMidlet.serverNames[i] = parts[0];
                                    GameMidlet.serverHosts[i] = parts[1];
                                    // A port above 32767 or an entry with fewer than four fields
                                    // throws. The catch below then shows an error, running stays
                                    // true, and the whole exchange is repeated.
                                    GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
                                    GameMidlet.serverIds[i] = i;
                                }
                                
                                // These calls run in order only after every array is filled.
                                // running is cleared only if all of them return, which ends the
                                // loop.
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
                        // The socket is closed on every path out of the exchange, including a
                        // parse failure, before the next attempt.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception e) {}
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {}
        }
    }
}
