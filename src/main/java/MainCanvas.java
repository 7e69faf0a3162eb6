import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class MainCanvas extends ServerConnectionManager
{
    private String[] serverList;
    public AppMidlet menu;
    private int itemHeight = 40;
    public static boolean running;
    public static boolean responseOk;
    public static StringList addresses;
    public static boolean handshakeSent;
    
    static {
        MainCanvas.addresses = new StringList();
    }
    
    public MainCanvas() {
        // Screens 176 px wide or narrower use a 10 px margin instead of 40.
        if (GameScreen.screenWidth <= 176) {
            this.itemHeight = 10;
        }
        this.menu = new AppMidlet();
        menu.instance = this.itemHeight + 10;
        this.menu.offsetY = GameScreen.screenHeight - GameScreen2.barHeight - 43;
        // Right-aligned by twice (itemHeight + 10). For example, 240 px wide with itemHeight 40
        // gives 240 - 100 = 140.
        this.menu.offsetX = GameScreen.screenWidth - 2 * (this.itemHeight + 10);
        this.menu.height = GameScreen2.barHeight + 2;
        this.menu.visible = true;
        this.configSent = menu.selectCommand;
    }
    
    public final void loadServerList(final String text, final ServerConnector3 command, final int current) {
        try {
            this.menu.text("");
            this.menu.setCurrent(current);
            // Text wraps to the width less both margins, for example 240 - 80 = 160.
            this.serverList = TextRenderer.normal.wrapText(text, GameScreen.screenWidth - (this.itemHeight << 1));
            super.session = new ServerConnector3(ButtonLabels.serverEnabled, GameScreen.getInstance(), 8882, null);
            super.channel = command;
            if (super.session != null) {
                // Buttons sit 160 px left, 35 px left and 88 px right of centre, all 26 px above
                // the bottom edge.
                super.session.offsetX = GameScreen.screenWidth / 2 - 160;
                super.session.offsetY = GameScreen.screenHeight - 26;
            }
            if (super.channel != null) {
                super.channel.offsetX = GameScreen.screenWidth / 2 - 35;
                super.channel.offsetY = GameScreen.screenHeight - 26;
            }
            if (this.configSent != null) {
                this.configSent.offsetX = GameScreen.screenWidth / 2 + 88;
                this.configSent.offsetY = GameScreen.screenHeight - 26;
            }
            GameScreen.pendingScreen = this;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void loadServerPage(final String text, final ServerConnector3 command, final int current) {
        try {
            this.menu.text("");
            this.menu.setCurrent(current);
            this.serverList = TextRenderer.normal.wrapText(text, GameScreen.screenWidth - (this.itemHeight << 1));
            super.channel = command;
            // Unlike loadServerList, this drops the right command and leaves leftCommand as it
            // was.
            this.configSent = null;
            if (super.channel != null) {
                super.channel.offsetX = GameScreen.screenWidth / 2 - 35;
                super.channel.offsetY = GameScreen.screenHeight - 26;
            }
            GameScreen.pendingScreen = this;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void sendPacket(final ScaledGraphics graphics) {
        // The text box is 69 px tall and starts 77 px above the bottom, shifted up by
        // selectedIndex. Drawing order puts the menu and then the base class on top of it.
        ServerListPainter.paint(graphics, this.itemHeight, GameScreen.screenHeight - 77 - GameScreen2.selectedIndex, GameScreen.screenWidth - (this.itemHeight << 1), 69, this.serverList, (Image)null);
        this.menu.paint(graphics);
        super.sendPacket(graphics);
    }
    
    public final void handleCode(final int n) {
        // The menu sees each key before the base handler does.
        this.menu.keyPressed(n);
        super.handleCode(n);
    }
    
    public final void disconnect() {
        this.menu.clearSelection();
        super.disconnect();
    }
    
    /**
     * Polls until running is cleared, which happens only after a server list has been parsed
     * and loaded. Any other outcome, including an error, sleeps 3120 ms and tries again.
     */
    public static void runConnectLoop() {
        while (MainCanvas.running) {
            try {
                if (!MainCanvas.handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                Thread.sleep(3120L);
                final String ipAddress = "203.0.113.10";
                final int port = 8080;
                try {
                    final SocketClient client = NetHelper.openConnection(ipAddress, port);
                    MainCanvas.responseOk = false;
                    try {
                        final OutputStream outputStream = client.getOutputStream();
                        final InputStream inputStream = client.getInputStream();
                        // The handshake is sent on each new connection. Setting handshakeSent also
                        // stops the cursor cycling above.
                        if (!MainCanvas.responseOk) {
                            NetHelper.writeLine(outputStream, Protocol.handshake);
                            MainCanvas.handshakeSent = true;
                        }
                        // a first line of "1" means the server data follows, otherwise an error message is sent
                        MainCanvas.responseOk = NetHelper.readLine(inputStream).trim().equals("1");
                        if (!MainCanvas.responseOk) {
                            GameScreen.showError(NetHelper.readLine(inputStream));
                        }
                        else {
                            // After "1" the reply is a line, a line count N, N lines joined with
                            // newlines, and another line. These three go into
                            // ListStore.entries in that order. Then come the server entries
                            // and a comma-separated address list.
                            final String s2 = NetHelper.readLine(inputStream);
                            // A count that is not an integer throws here. The outer catch then
                            // shows the connection error instead of the list error.
                            final int int1 = Integer.parseInt(NetHelper.readLine(inputStream));
                            final StringBuffer sb2 = new StringBuffer();
                            for (int i = 0; i < int1; ++i) {
                                sb2.append(NetHelper.readLine(inputStream)).append("\n");
                            }
                            final String line = NetHelper.readLine(inputStream);
                            ListStore.entries.removeAllElements();
                            MainCanvas.addresses.removeAllElements();
                            ListStore.entries.addElement(s2);
                            ListStore.entries.addElement(sb2.toString());
                            ListStore.entries.addElement(line);
                            final String line2 = NetHelper.readLine(inputStream);
                            final String[] split = NetHelper.split(NetHelper.readLine(inputStream), ",");
                            for (int j = 0; j < split.length; ++j) {
                                MainCanvas.addresses.addElement(split[j].trim());
                            }
                            // Cleared before parsing, so this screen is no longer pending even if
                            // parsing fails below.
                            GameScreen.pendingScreen = null;
                            try {
                                // Each comma entry must have at least four colon fields, for
                                // example "a:b:12:3", and the last two must fit a short and a
                                // byte. Otherwise the list error is shown and the loop keeps
                                // running.
                                final String[] split2 = NetHelper.split(line2, ",");
                                GameMidlet.serverNames = new String[split2.length];
                                GameMidlet.serverHosts = new String[split2.length];
                                GameMidlet.serverPorts = new short[split2.length];
                                GameMidlet.serverFlags = new byte[split2.length];
                                GameMidlet.serverIds = new int[split2.length];
                                for (int n = 0; n < split2.length; ++n) {
                                    final String[] split3 = NetHelper.split(split2[n].trim(), ":");
                                    GameMidlet.serverNames[n] = split3[0];
                                    GameMidlet.serverHosts[n] = split3[1];
                                    GameMidlet.serverPorts[n] = Short.parseShort(split3[2]);
                                    GameMidlet.serverFlags[n] = Byte.parseByte(split3[3]);
                                    // Identity mapping: entry n points at index n.
                                    GameMidlet.serverIds[n] = n;
                                }
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.gameState.start();
                                MainCanvas.running = false;
                            }
                            catch (Exception ex3) {
                                GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
                            }
                        }
                    }
                    finally {
                        if (client != null) {
                            try {
                                client.close();
                            }
                            catch (Exception ex4) {}
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
                }
            }
            catch (Exception ex2) {}
        }
    }
}
