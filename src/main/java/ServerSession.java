/*
 * Keeps one timed or labelled entry and draws it, and also runs the static loop that fetches the
 * startup data and server list. A session in mode 1 counts down to expiresAt; drawLabel shows the
 * remaining time, and checkExpired raises expired once that time has passed. When index is not -1,
 * drawLabel puts an icon beside the text; icons are cached in Registry.icons by key and requested
 * again from the Dispatcher if they are still missing. connectToServer keeps retrying while
 * running is true; a good reply fills ListStore.entries, addresses and the GameMidlet server
 * arrays, then starts the login screen.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerSession {
    /**
     * Picks the timing and drawing branch: 0 keeps the time argument as an absolute expiresAt and
     * draws only the label, and 1 counts down. With an icon, any other value draws nothing.
     */
    private byte mode;
    /**
     * Keeps connectToServer looping; it is cleared only after the server list loads and the login
     * screen starts.
     */
    public static boolean running;
    long expiresAt;
    public boolean expired;
    public String label;
    public short key;
    public short index;
    public static boolean responseOk;
    public static StringList addresses;
    /**
     * Once set, the loop no longer calls GameScreen.showTimedLogo before each retry.
     */
    public static boolean handshakeSent;

    static {
        ServerSession.addresses = new StringList();
    }

    public ServerSession(final short key, final short index, final long time, final String label, final byte mode) {
        // The time is in seconds relative to now, so time 90 gives expiresAt = now + 90000 ms.
        // Mode 0 then overwrites this with the raw value.
        this.expiresAt = System.currentTimeMillis() + time * 1000L;
        this.label = label;
        this.key = key;
        this.index = index;
        this.mode = mode;
        if (this.mode == 0) {
            this.expiresAt = time;
        }
    }

    public final void drawLabel(final ScaledGraphics g, final int x, final int y) {
        // An index of -1 draws text alone, with no icon. The small font is drawn one pixel down
        // and right, under the large one.
        if (this.index == -1) {
            if (this.mode != 1) {
                TextRenderer.small.drawString(g, this.label, x + 1, y + 1, 1);
                TextRenderer.large.drawString(g, this.label, x, y, 1);
                return;
            }
            final int secondsLeft;
            // In mode 1 with no time left, nothing is drawn at all.
            if ((secondsLeft = (int) ((this.expiresAt - System.currentTimeMillis()) / 1000L)) > 0) {
                TextRenderer.small.drawString(g, String.valueOf(new StringBuffer().append(this.label).append(" : ").append(formatSeconds(secondsLeft))), x - 5, y + 1, 1);
                TextRenderer.large.drawString(g, String.valueOf(new StringBuffer().append(this.label).append(" : ").append(formatSeconds(secondsLeft))), x - 4, y, 1);
                return;
            }
        } else {
            SyncServerListLoader cacheSlot;
            // On the first draw for a key, a cache slot is stored at once, even if its image fails
            // to load. This means later frames do not load the same resource every time.
            if ((cacheSlot = (SyncServerListLoader) Registry.icons.get(String.valueOf(this.key))) == null) {
                Registry.icons.put(String.valueOf(this.key), cacheSlot = new SyncServerListLoader());
                cacheSlot.image = MessageQueue.toImage(ResourceLoader.load(String.valueOf(this.key)));
                if (cacheSlot.image == null) {
                    cacheSlot.requestedAt = System.currentTimeMillis();
                    Dispatcher.getInstance().requestIcon(this.key);
                }
            } else if (cacheSlot.image == null && System.currentTimeMillis() - cacheSlot.requestedAt > 60000L) {
                cacheSlot.requestedAt = System.currentTimeMillis();
                Dispatcher.getInstance().requestIcon(this.key);
            }
            if (cacheSlot != null && cacheSlot.image != null) {
                if (this.mode == 0) {
                    final int stringWidth;
                    // The icon's left edge sits at x minus the width of "label : " minus twice the
                    // image's raw width. The text then starts the scaled image width to the right
                    // of that edge.
                    g.drawImage(cacheSlot.image, x - (stringWidth = TextRenderer.small.stringWidth(String.valueOf(new StringBuffer().append(this.label).append(" : ")))) - (cacheSlot.image.getWidth() << 1), y + g.getImageHeight(cacheSlot.image) / 4, 0);
                    TextRenderer.small.drawString(g, this.label, x - stringWidth - (cacheSlot.image.getWidth() << 1) + 1 + g.getImageWidth(cacheSlot.image), y + 1 + g.getImageHeight(cacheSlot.image) / 4, 0);
                    TextRenderer.large.drawString(g, this.label, x - stringWidth - (cacheSlot.image.getWidth() << 1) + g.getImageWidth(cacheSlot.image), y + g.getImageHeight(cacheSlot.image) / 4, 0);
                } else if (this.mode == 1) {
                    final int secondsLeft = (int) ((this.expiresAt - System.currentTimeMillis()) / 1000L);
                    final int stringWidth2;
                    // In mode 1 the icon takes the place of the label, so only " : " and the
                    // remaining time are drawn after it.
                    g.drawImage(cacheSlot.image, x - (stringWidth2 = TextRenderer.small.stringWidth(String.valueOf(new StringBuffer().append(formatSeconds(secondsLeft)).append(":")))) - (cacheSlot.image.getWidth() << 1), y + g.getImageHeight(cacheSlot.image) / 4, 0);
                    TextRenderer.small.drawString(g, String.valueOf(new StringBuffer().append(" : ").append(formatSeconds(secondsLeft))), x - stringWidth2 - (cacheSlot.image.getWidth() << 1) + 1 + g.getImageWidth(cacheSlot.image), y + 1 + g.getImageHeight(cacheSlot.image) / 4, 0);
                    TextRenderer.large.drawString(g, String.valueOf(new StringBuffer().append(" : ").append(formatSeconds(secondsLeft))), x - stringWidth2 - (cacheSlot.image.getWidth() << 1) + g.getImageWidth(cacheSlot.image), y + g.getImageHeight(cacheSlot.image) / 4, 0);
                }
            }
        }
    }

    public final void checkExpired() {
        // The check compares a difference rather than the two values directly. expired is only
        // ever set here and never cleared, and modes other than 1 never expire.
        if (this.mode == 1 && System.currentTimeMillis() - this.expiresAt >= 0L) {
            this.expired = true;
        }
    }

    /**
     * Drops the lowest unit and does not zero-pad. For example, 3725 gives "1:2" (hours:minutes),
     * 125 gives "2:5" and 42 gives "42". A negative value such as -3 gives "0:-3".
     */
    private static String formatSeconds(final int seconds) {
        final int secs = seconds % 60;
        final int minutes = seconds / 60 % 60;
        final int hours;
        if ((hours = seconds / 60 / 60) > 0) {
            return String.valueOf(new StringBuffer().append(hours).append(":").append(minutes));
        }
        if (minutes > 0) {
            return String.valueOf(new StringBuffer().append(minutes).append(":").append(secs));
        }
        return secs < 0 ? String.valueOf(new StringBuffer().append("0:").append(secs)) : String.valueOf(secs);
    }

    public static void connectToServer() {
        // Each pass waits 3120 ms before connecting, so a failed attempt is retried about every
        // three seconds. The outer catch also swallows an interrupted sleep.
        while (ServerSession.running) {
            try {
                if (!ServerSession.handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                Thread.sleep(3120L);
                final String host = "203.0.113.10";
                final int port = 8080;
                try {
                    final SocketClient socket = NetHelper.openConnection(host, port);
                    // responseOk is shared static state, so it is reset here before any reply is
                    // read.
                    ServerSession.responseOk = false;
                    try {
                        final OutputStream outputStream = socket.getOutputStream();
                        final InputStream inputStream = socket.getInputStream();
                        // The handshake is written only while responseOk is false; it stays false
                        // on each new connection until the server answers "1".
                        if (!ServerSession.responseOk) {
                            NetHelper.writeLine(outputStream, Protocol.handshake);
                            ServerSession.handshakeSent = true;
                        }
                        ServerSession.responseOk = NetHelper.readLine(inputStream).trim().equals("1");
                        if (!ServerSession.responseOk) {
                            // On a refusal the server sends a second line, which is shown to the
                            // user as the error.
                            GameScreen.showError(NetHelper.readLine(inputStream));
                        } else {
                            // The reads must follow the server's fixed order: a line, a count,
                            // that many lines, a line, the server list line, then the
                            // comma-separated addresses entries.
                            final String line = NetHelper.readLine(inputStream);
                            final int lineCount = Integer.parseInt(NetHelper.readLine(inputStream));
                            final StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < lineCount; ++i) {
                                sb.append(NetHelper.readLine(inputStream)).append("\n");
                            }
                            final String line2 = NetHelper.readLine(inputStream);
                            // The old entries and addresses are cleared only after all of the
                            // header lines have been read. In ListStore, entries[1] holds the
                            // counted lines joined, each ending in "\n".
                            ListStore.entries.removeAllElements();
                            ServerSession.addresses.removeAllElements();
                            ListStore.entries.addElement(line);
                            ListStore.entries.addElement(String.valueOf(sb));
                            ListStore.entries.addElement(line2);
                            final String serverTable = NetHelper.readLine(inputStream);
                            // The addresses are replaced before the server table is parsed, so
                            // they stay updated even if parsing the table fails.
                            final String[] addressParts = NetHelper.split(NetHelper.readLine(inputStream), ",");
                            for (int i = 0; i < addressParts.length; ++i) {
                                ServerSession.addresses.addElement(addressParts[i].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {
                                // Each comma-separated server is name:host:port:flags. For
                                // example, "A:h1:5000:1" gives name A, host h1, port 5000, flags 1
                                // and id 0. A port above 32767, or fewer than four fields, throws
                                // and lands in the catch below.
                                final String[] servers = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];
                                for (int j = 0; j < servers.length; ++j) {
                                    final String[] fields = NetHelper.split(servers[j].trim(), ":");
                                    GameMidlet.serverNames[j] = fields[0];
                                    GameMidlet.serverHosts[j] = fields[1];
                                    GameMidlet.serverPorts[j] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[j] = Byte.parseByte(fields[3]);
                                    GameMidlet.serverIds[j] = j;
                                }
                                // The arrays must be filled before applyServerList, and that step
                                // must come before loading resources and starting the login
                                // screen. If any of these throws, running stays true and the loop
                                // tries again.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                ServerSession.running = false;
                            } catch (Exception ex) {
                                GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
                            }
                        }
                    } finally {
                        // The socket is closed on every path out of the exchange, and any error
                        // from close is ignored.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception ex3) {
                            }
                        }
                    }
                } catch (Exception ex2) {
                    // Any failure to connect or read is reported, and the loop then runs again
                    // while running is still true.
                    ex2.printStackTrace();
                    GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
                }
            } catch (Exception ex) {
            }
        }
    }
}
