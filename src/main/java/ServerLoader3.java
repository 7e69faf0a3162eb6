/*
 * Draws an icon with a shrinking cooldown overlay, and runs a static loop that fetches startup
 * data from a fixed server. Each instance keeps the icon, a cooldown in milliseconds and the time
 * it was last used; paint and isCoolingDown both compare the time since lastUsed against cooldown.
 * The loop contacts the server, reads a status line, info text, an address list and a
 * comma-separated server list, and fills ListStore.entries, addresses and GameMidlet's server
 * arrays. It then loads resources and starts the login screen, and it repeats until that succeeds.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;

public final class ServerLoader3 {
    public ServerSync5 image;

    public int maxWidth;
    public int maxHeight;

    public int offsetX;
    public int offsetY;

    /**
     * While set, the cooldown overlay flashes; paint clears it only once the cooldown has ended.
     */
    public boolean dirty = false;

    /**
     * Length of the cooldown in milliseconds, measured from lastUsed.
     */
    public int cooldown;

    public int drawWidth;
    public int drawHeight;

    /**
     * Start of the cooldown, as a System.currentTimeMillis() value.
     */
    public long lastUsed;
    public short slotIndex;

    public ServerListLoader28[] menuItems;

    public final void paint(int x, int y, ScaledGraphics g) {
        Drawer.draw(g, this.image.icon, x, y, 0, Graphics.HCENTER | Graphics.VCENTER);
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - this.lastUsed) < this.cooldown) {
            // cooldown overlay shrinks from the top as time passes
            g.setColor(0x333333);
            // frameCounter % 6 cycles through 0 to 5, so the shade switches between the two greys
            // every three frames.
            if (this.dirty && (GameScreen.frameCounter % 6 > 2)) {
                g.setColor(0x444444);
            }
            // Fill is 0 to 18 px in proportion to elapsed time; cooldown = 1000 and elapsed = 500
            // give 9, so the lower half stays covered. The division only runs while elapsed <
            // cooldown.
            int barFill = (int) (elapsed * 18L / this.cooldown);
            // The 18 by 18 square is centred on (x, y) to match the icon's HCENTER | VCENTER
            // anchor; only its top edge moves down by barFill.
            g.fillRect(x - 9, y - 9 + barFill, 18, 18 - barFill);
        } else {
            this.dirty = false;
        }
    }

    /**
     * Uses the same test as paint, so it is false once the elapsed time reaches cooldown, and
     * always false when cooldown is zero or less.
     */
    public final boolean isCoolingDown() {
        return System.currentTimeMillis() - this.lastUsed < this.cooldown;
    }

    /**
     * The shared scaled size overrides this instance's offset when the StringUtil flag is set;
     * getDrawHeight works the same way.
     */
    public final int getDrawWidth() {
        return StringUtil.useScaled ? StringUtil.scaledWidth : this.offsetX;
    }

    public final int getDrawHeight() {
        return StringUtil.useScaledHeight ? StringUtil.scaledHeight : this.offsetY;
    }

    /**
     * Must be set true before runConnectionLoop, or the loop body never runs.
     */
    public static boolean running = false;
    public static boolean responseOk = false;

    /**
     * Cleared and refilled from the server on each successful response.
     */
    public static StringList addresses = new StringList();

    public static boolean handshakeSent = (false);

    public static void runConnectionLoop() {
        String host;
        int port;

        // Retries until a server list loads and the game starts. Any failure leaves running
        // true for another attempt.
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // Waits about 3.1 s before every attempt, which also spaces out retries after a
                // failure.
                Thread.sleep(3120L);

                host = "203.0.113.10";
                port = 8080;

                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    responseOk = false;
                    try {
                        OutputStream outputStream = socket.getOutputStream();
                        InputStream inputStream = socket.getInputStream();

                        // HELLO goes out only while not yet loaded, and setting handshakeSent keeps the
                        // timed logo from showing again.
                        if (!responseOk) {
                            NetHelper.writeLine(outputStream, Protocol.handshake);
                            handshakeSent = true;
                        }

                        // Any status other than "1" means the next line is an error message to
                        // show the user.
                        responseOk = NetHelper.readLine(inputStream).trim().equals("1");
                        if (!responseOk) {
                            GameScreen.showError(NetHelper.readLine(inputStream));
                        } else {
                            String title = NetHelper.readLine(inputStream);
                            // A null or non-numeric line throws here, and the outer catch shows
                            // the connection error and retries.
                            int lineCount = Integer.parseInt(NetHelper.readLine(inputStream));

                            StringBuffer lines = new StringBuffer();
                            for (int i = 0; i < lineCount; ++i) {
                                lines.append(NetHelper.readLine(inputStream)).append("\n");
                            }

                            String last = NetHelper.readLine(inputStream);
                            // After this, entries holds exactly three items: title, body and last
                            // line; lineCount 2 with lines a and b gives the body "a\nb\n".
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(title);
                            ListStore.entries.addElement(lines.toString());
                            ListStore.entries.addElement(last);

                            String serverList = NetHelper.readLine(inputStream);
                            // Splits the next line on commas and trims each address.
                            String[] addressParts = NetHelper.split(NetHelper.readLine(inputStream), ",");
                            for (int i = 0; i < addressParts.length; ++i) {
                                addresses.addElement(addressParts[i].trim());
                            }

                            GameScreen.pendingScreen = null;

                            try {
                                String[] entries = NetHelper.split(serverList, ",");
                                GameMidlet.serverNames = new String[entries.length];
                                GameMidlet.serverHosts = new String[entries.length];
                                GameMidlet.serverPorts = new short[entries.length];
                                GameMidlet.serverFlags = new byte[entries.length];
                                GameMidlet.serverIds = new int[entries.length];

                                for (int i = 0; i < entries.length; ++i) {
                                    // Each entry reads name:host:port:flags, so "S1:h:5000:0"
                                    // gives port 5000, flags 0 and an id equal to its index. Fewer
                                    // than four parts, or a port outside the short range, throws
                                    // and shows the server-list error while running stays true.
                                    String[] parts = NetHelper.split(entries[i].trim(), ":");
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
                                // The loop ends only here, after the login screen has started.
                                running = false;
                            } catch (Exception e) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        // Closing in finally releases the socket on every path, and any error from
                        // close is ignored.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    // Connection and read failures are shown to the user, and the loop tries again
                    // after its next pause.
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {
            }
        }
    }
}
