/*
 * Runs the startup exchange with a fixed game server. syncWithServer keeps retrying, about every
 * three seconds, to connect, send the handshake and read a line-based reply. A success status is
 * followed by lines that fill ListStore.entries, then a server table that fills the parallel
 * GameMidlet server arrays, then a comma-separated list that fills addresses; after that,
 * resources load and the login screen starts. The static flags are shared with the rest of the
 * game, and running must be true before the call.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    /**
     * Loop guard for syncWithServer; callers set it true, and only a fully parsed server reply
     * sets it back to false.
     */
    public static boolean running;
    public static StringList addresses = new StringList();
    public static boolean responseOk;
    /**
     * Once the first handshake is written this stays true, so the logo is no longer shown before
     * later attempts.
     */
    public static boolean handshakeSent;

    protected abstract void paint(Graphics g);

    protected abstract void keyPressed(int keyCode);

    protected abstract void keyReleased(int keyCode);

    protected abstract void pointerPressed(int x, int y);

    protected abstract void pointerDragged(int x, int y);

    protected abstract void pointerReleased(int x, int y);

    public static void syncWithServer() {
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // The wait comes before every attempt, the first one included, so attempts are
                // spaced about 3.1 seconds apart.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    responseOk = false;
                    try {
                        OutputStream outStream = socket.getOutputStream();
                        InputStream inStream = socket.getInputStream();
                        // The handshake goes out on each new connection.
                        if (!responseOk) {
                            NetHelper.writeLine(outStream, Protocol.handshake);
                            handshakeSent = true;
                        }
                        // Only a first line equal to "1" after trimming counts as success; any
                        // other status is followed by one error-message line.
                        responseOk = NetHelper.readLine(inStream).trim().equals("1");
                        if (!responseOk) {
                            String errorMessage = NetHelper.readLine(inStream);
                            GameScreen.showError(errorMessage);
                        } else {
                            String info = NetHelper.readLine(inStream);
                            // The count says how many lines follow; with a count of 2 and lines a
                            // and b, the buffer becomes a, newline, b, newline. A non-numeric
                            // count throws to the connection catch below, which shows an error
                            // while the loop retries.
                            int num = Integer.parseInt(NetHelper.readLine(inStream));
                            StringBuffer buffer = new StringBuffer();
                            for (int i = 0; i < num; i++) {
                                buffer.append(NetHelper.readLine(inStream)).append("\n");
                            }
                            String last = NetHelper.readLine(inStream);
                            // Both lists are cleared before filling, so ListStore.entries then
                            // holds exactly three items: info, the joined lines and the last line.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(buffer.toString());
                            ListStore.entries.addElement(last);
                            String serverTable = NetHelper.readLine(inStream);
                            String addressLine = NetHelper.readLine(inStream);
                            String[] parts = NetHelper.split(addressLine, ",");
                            for (int i = 0; i < parts.length; i++) {
                                addresses.addElement(parts[i].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {
                                // comma-separated entries of the form name:host:port:kind
                                String[] servers = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];
                                for (int i = 0; i < servers.length; i++) {
                                    String[] fields = NetHelper.split(servers[i].trim(), ":");
                                    GameMidlet.serverNames[i] = fields[0];
                                    GameMidlet.serverHosts[i] = fields[1];
                                    // Ports must fit a short, so values above 32767 throw; an
                                    // entry with fewer than four fields also throws. Either way
                                    // the arrays are left partly filled and running stays true, so
                                    // another attempt follows.
                                    GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                                    GameMidlet.serverIds[i] = i;
                                }
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // Reached only after every step above has succeeded; this ends the
                                // retry loop.
                                running = false;
                            } catch (Exception e) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        if (socket != null) {
                            try {
                                // Errors from closing are ignored so they do not replace the
                                // outcome of the reply handling.
                                socket.close();
                            } catch (Exception e) {
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {
            }
        }
    }
}
