/*
 * Fetches a server list over a socket at startup, retrying until it succeeds, then hands the
 * result to the game. runLoader opens a connection, sends the handshake, reads a status line and
 * then a fixed sequence of lines, stores text entries in ListStore and addresses, fills
 * GameMidlet's parallel server arrays, and finally starts resource loading and the login screen.
 * The static running flag drives the loop, and handshakeSent decides whether the logo is shown.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class ServerLoader5 {
    public byte type;
    public byte subType;
    public byte mode;
    public byte instance = 0;
    public short selectedIndex;
    public int value;
    public String deviceId;
    public Image[] images;
    public ImagePart[] items;
    public EffectFrame[] objects;
    public byte[] data;
    public byte[][] rows;
    public byte[][] blocks = new byte[4][];
    public byte[] flags;
    public byte[] counts = new byte[4];
    /**
     * Loop condition for runLoader; it must be true before the call or the method returns at once,
     * and it is cleared only after the login screen has been started.
     */
    public static boolean running;
    /**
     * Result of the last status line; reset to false on each new connection.
     */
    public static boolean responseOk;
    /**
     * Filled from the last line of a successful reply, each entry trimmed; cleared first so an
     * older list does not remain.
     */
    public static StringList addresses = new StringList();
    public static boolean handshakeSent;

    /**
     * Retries every 3120 ms until a server list is parsed and the game started; every failure
     * leaves running true, so the loop runs again.
     */
    public static void runLoader() {
        while (running) {
            try {
                // The logo shows only until the first request is written, since handshakeSent is set
                // right after that write.
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // Every attempt, including the first, waits here; an InterruptedException drops to
                // the outermost empty catch and the loop simply goes round again.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient conn = NetHelper.openConnection(host, port);
                    responseOk = false;
                    try {
                        OutputStream out = conn.getOutputStream();
                        InputStream in = conn.getInputStream();
                        // the request is only sent while no valid answer has been received
                        if (!responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            handshakeSent = true;
                        }

                        // Only the exact text 1, after trimming, counts as success; otherwise the
                        // next line is taken as the message to show.
                        responseOk = NetHelper.readLine(in).trim().equals("1");
                        if (!responseOk) {
                            String errMsg = NetHelper.readLine(in);
                            GameScreen.showError(errMsg);
                        } else {
                            String info = NetHelper.readLine(in);
                            // A non-numeric count throws outside the server-table try, so it
                            // reaches the outer catch and shows the connection message rather than
                            // the list one.
                            int iconCount = Integer.parseInt(NetHelper.readLine(in));
                            StringBuffer sb = new StringBuffer();
                            // With a count of 3 and lines a, b, c, the buffer becomes a, b and c
                            // each followed by a newline, stored as one entry.
                            for (int i = 0; i < iconCount; ++i) {
                                sb.append(NetHelper.readLine(in))
                                        .append("\n");
                            }
                            String footer = NetHelper.readLine(in);

                            // Both stores are cleared before the table is parsed, so entries 0 to
                            // 2 are info, icon block and footer even if parsing below fails.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(sb.toString());
                            ListStore.entries.addElement(footer);
                            // Reads must follow the server's line order: info, count, icon lines,
                            // footer, server table, then the comma list of addresses.
                            String serverTable = NetHelper.readLine(in);
                            String[] addressParts = NetHelper.split(NetHelper.readLine(in), ",");

                            for (int i = 0; i < addressParts.length; ++i) {
                                addresses.addElement(addressParts[i].trim());
                            }

                            GameScreen.pendingScreen = null;

                            try {
                                // each server entry has the form a:b:short:byte
                                String[] servers = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];

                                // A cell with fewer than four parts or an out-of-range number
                                // shows the list error and leaves running true for another
                                // attempt.
                                for (int i = 0; i < servers.length; ++i) {
                                    // For Alpha:h:7000:1 this gives name Alpha, host h, port 7000
                                    // and flag 1; a port above 32767 or a flag above 127 throws
                                    // NumberFormatException.
                                    String[] parts = NetHelper.split(servers[i].trim(), ":");
                                    GameMidlet.serverNames[i] = parts[0];
                                    GameMidlet.serverHosts[i] = parts[1];
                                    GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
                                    // The id is just the position in the received list.
                                    GameMidlet.serverIds[i] = i;
                                }

                                // The list is applied before resources load and screens
                                // initialize; any exception in these four calls also lands in the
                                // list-error catch, and running stays true.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                running = false;
                            } catch (Exception e) {
                                GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
                            }
                        }
                    } finally {
                        // Close failures are ignored so they do not replace the result of the
                        // exchange.
                        if (conn != null) {
                            try {
                                conn.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    // After the error is shown, the loop sleeps and reconnects; an attempt that
                    // failed before the clearing step leaves both stores as they were.
                    e.printStackTrace();
                    GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
                }
            } catch (Exception e) {
            }
        }
    }
}
