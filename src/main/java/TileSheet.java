/*
 * Slices an image into equal-height tiles stacked vertically and draws one tile by index. It also
 * runs a blocking retry loop that downloads a server list over a line-based socket protocol and
 * hands the parsed result to the game screens. The loop reads, in order: a flag line, then either
 * an error line or a header, a count, that many lines, a last line, a server table and an address
 * line. Static flags carry state across rounds: running ends the loop, and handshakeSent stops the
 * timed logo after the first handshake.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class TileSheet {
    private int tileWidth;
    private int tileHeight;
    private int tileCount;
    private Image sheet;
    /**
     * Top y of each tile in the sheet, so tile i starts at i * tileHeight.
     */
    private int[] rowOffsets;
    private int sheetHeight;
    /**
     * The loop runs only while this is true, so it must be set before the call; it is cleared only
     * after the server list is fully applied.
     */
    public static boolean running;
    public static boolean responseOk;
    public static StringList addresses = new StringList();
    public static boolean handshakeSent;

    public TileSheet(Image image, int tileWidth, int tileHeight) {
        this.sheet = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.sheetHeight = image.getHeight();
        // Integer division drops a partial tile, e.g. height 100 with tileHeight 16 gives 6 tiles
        // and leaves the last 4 pixel rows unused; tileHeight 0 throws ArithmeticException.
        this.tileCount = this.sheetHeight / tileHeight;
        this.rowOffsets = new int[this.tileCount];

        for (int index = 0; index < this.tileCount; ++index) {
            this.rowOffsets[index] = index * tileHeight;
        }

    }

    /**
     * An index outside 0 to tileCount-1 draws nothing; the source x is always 0, so only the
     * leftmost tileWidth columns are used.
     */
    public final void drawTile(int tileIndex, int x, int y, int transform, int anchor, ScaledGraphics graphics) {
        if (tileIndex >= 0 && tileIndex < this.tileCount) {
            graphics.drawRegion(this.sheet, 0, this.rowOffsets[tileIndex], this.tileWidth, this.tileHeight, transform, x, y, anchor);
        }

    }
    /**
     * Blocks the calling thread; each round waits 3120 ms before connecting, and a failed round
     * repeats.
     */
    public static void loadServerConfig() {
        while (running) {
            try {
                if (!handshakeSent) GameScreen.showTimedLogo();
                Thread.sleep(3120);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    // Reset just before the check below, so the handshake is written on every
                    // connection.
                    responseOk = false;
                    try {
                        OutputStream out = socket.getOutputStream();
                        InputStream in = socket.getInputStream();

                        if (!responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            handshakeSent = true;
                        }
                        // reply starts with a flag: "1" means server data follows, otherwise an error message
                        responseOk = NetHelper.readLine(in).trim().equals("1");

                        if (!responseOk) {
                            String err = NetHelper.readLine(in);
                            GameScreen.showError(err);
                        } else {
                            String headerLine = NetHelper.readLine(in);
                            // A non-numeric count throws and lands in the outer handler, which
                            // shows the connection error.
                            int count = Integer.parseInt(NetHelper.readLine(in));
                            StringBuffer lines = new StringBuffer();
                            for (int i = 0; i < count; ++i) {
                                lines.append(NetHelper.readLine(in)).append("\n");
                            }
                            String last = NetHelper.readLine(in);
                            // Cleared only after every read above succeeded; entries then holds
                            // three items: header, the counted lines each ending in a newline, and
                            // the last line.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(headerLine);
                            ListStore.entries.addElement(lines.toString());
                            ListStore.entries.addElement(last);
                            String serverTable = NetHelper.readLine(in);
                            String addressLine = NetHelper.readLine(in);
                            String[] addressParts = NetHelper.split(addressLine, ",");
                            for (int i = 0; i < addressParts.length; ++i) {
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
                                for (int i = 0; i < servers.length; ++i) {
                                    String[] parts = NetHelper.split(servers[i].trim(), ":");
                                    GameMidlet.serverNames[i] = parts[0];
                                    GameMidlet.serverHosts[i] = parts[1];
                                    GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
                                    GameMidlet.serverIds[i] = i;
                                }
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // Reached only if applying, loading and starting login all
                                // succeed; otherwise the loop tries again after the next wait.
                                running = false;
                            } catch (Exception exp) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        // Runs on both branches and on exceptions, so each round closes its own
                        // socket.
                        if (socket != null) {
                            try { socket.close(); } catch (Exception ignored) {}
                        }
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception exp) {
            }
        }
    }
}
