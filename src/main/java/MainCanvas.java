/*
 * Shows a message screen with wrapped text above an input field and a row of buttons, and runs a
 * static loop that fetches a server list from the network. show or showWithoutDelete sets the
 * text, field and buttons, then hands the screen to GameScreen through pendingScreen. paint,
 * keyPressed and update pass each call to the field first and then to the base class.
 * runConnectLoop repeats only while the shared running flag is true, so it must be set before the
 * call; a parsed reply fills ListStore.entries, addresses and GameMidlet's parallel server arrays,
 * then starts the login screen.
 */
import java.io.InputStream;
import java.io.OutputStream;


public final class MainCanvas extends ServerConnectionManager
{
    /**
     * Wrapped message lines, set by show or showWithoutDelete and drawn by paint; null until one
     * of them runs.
     */
    private String[] lines;
    public AppMidlet field;
    /**
     * Horizontal inset of the text box and field: 40 px, or 10 px on screens 176 px wide or less.
     */
    private int margin = 40;
    /**
     * Loop condition of runConnectLoop; cleared only after a server list is parsed and loaded.
     */
    public static boolean running;
    public static boolean responseOk;
    /**
     * Trimmed entries of the comma-separated address line in a success reply; emptied before each
     * refill.
     */
    public static StringList addresses;
    /**
     * Once true, the timed logo is no longer shown before an attempt; nothing here sets it back to
     * false.
     */
    public static boolean handshakeSent;
    
    static {
        MainCanvas.addresses = new StringList();
    }
    
    public MainCanvas() {
        // For a 176 px screen: margin 10, field x 20, field width 176 - 40 = 136.
        if (GameScreen.screenWidth <= 176) {
            this.margin = 10;
        }
        this.field = new AppMidlet();
        field.x = this.margin + 10;
        // The field sits 43 px plus the bar height above the bottom and is the bar height plus 2
        // tall.
        this.field.y = GameScreen.screenHeight - GameScreen2.barHeight - 43;
        // Right-aligned by twice (margin + 10). For example, 240 px wide with margin 40
        // gives 240 - 100 = 140.
        this.field.width = GameScreen.screenWidth - 2 * (this.margin + 10);
        this.field.height = GameScreen2.barHeight + 2;
        this.field.visible = true;
        // Only the constructor sets the right button. Once showWithoutDelete sets it to null, a
        // later show places no right button.
        this.rightButton = field.deleteButton;
    }
    
    /**
     * Builds a Close left button that sends CLOSE_DIALOG to GameScreen and makes command the
     * centre button. Any exception is printed, not rethrown.
     */
    public final void show(final String text, final ServerConnector3 command, final int constraints) {
        try {
            this.field.text("");
            this.field.setConstraints(constraints);
            this.lines = TextRenderer.normal.wrapText(text, GameScreen.screenWidth - (this.margin << 1));
            super.leftButton = new ServerConnector3(ButtonLabels.close, GameScreen.getInstance(), GameScreen.CLOSE_DIALOG, null);
            super.centreButton = command;
            if (super.leftButton != null) {
                // All buttons share one row 26 px above the bottom, offset from the centre by
                // -160, -35 and +88. On a 320 px screen they sit at x 0, 125 and 248.
                super.leftButton.x = GameScreen.screenWidth / 2 - 160;
                super.leftButton.y = GameScreen.screenHeight - 26;
            }
            if (super.centreButton != null) {
                super.centreButton.x = GameScreen.screenWidth / 2 - 35;
                super.centreButton.y = GameScreen.screenHeight - 26;
            }
            if (this.rightButton != null) {
                this.rightButton.x = GameScreen.screenWidth / 2 + 88;
                this.rightButton.y = GameScreen.screenHeight - 26;
            }
            // runConnectLoop sets this same field to null after a success reply.
            GameScreen.pendingScreen = this;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void showWithoutDelete(final String text, final ServerConnector3 command, final int constraints) {
        try {
            this.field.text("");
            this.field.setConstraints(constraints);
            this.lines = TextRenderer.normal.wrapText(text, GameScreen.screenWidth - (this.margin << 1));
            super.centreButton = command;
            // Unlike show, this drops the right button and leaves the left button as it
            // was.
            this.rightButton = null;
            if (super.centreButton != null) {
                super.centreButton.x = GameScreen.screenWidth / 2 - 35;
                super.centreButton.y = GameScreen.screenHeight - 26;
            }
            GameScreen.pendingScreen = this;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void paint(final ScaledGraphics graphics) {
        // The text box is 69 px tall and starts 77 px above the bottom, shifted up by
        // buttonHeight. Drawing order puts the field and then the base class on top of it.
        ServerListPainter.paint(graphics, this.margin, GameScreen.screenHeight - 77 - GameScreen2.buttonHeight, GameScreen.screenWidth - (this.margin << 1), 69, this.lines, null);
        this.field.paint(graphics);
        super.paint(graphics);
    }
    
    /**
     * The field sees the key before the base class handles it for the buttons.
     */
    public final void keyPressed(final int key) {
        this.field.keyPressed(key);
        super.keyPressed(key);
    }
    
    public final void update() {
        this.field.update();
        super.update();
    }
    
    /**
     * Polls until running is cleared, which happens only after a server list has been parsed
     * and loaded. Any other outcome, including an error, sleeps 3120 ms and tries again.
     */
    public static void runConnectLoop() {
        while (MainCanvas.running) {
            try {
                // The logo is shown only until the first handshake is written.
                if (!MainCanvas.handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // The pause comes before every attempt, the first included.
                Thread.sleep(3120L);
                final String host = "203.0.113.10";
                final int port = 8080;
                try {
                    // If opening the connection fails, the outer catch shows a connection error
                    // and the loop tries again.
                    final SocketClient client = NetHelper.openConnection(host, port);
                    // Resetting to false makes the check below true, so the handshake is written
                    // on every connection.
                    MainCanvas.responseOk = false;
                    try {
                        final OutputStream outputStream = client.getOutputStream();
                        final InputStream inputStream = client.getInputStream();
                        // The handshake is sent on each new connection. Setting handshakeSent also
                        // stops the timed logo above.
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
                            final String info = NetHelper.readLine(inputStream);
                            // A count that is not a number throws NumberFormatException. The outer
                            // catch shows a connection error and the loop retries.
                            final int lineCount = Integer.parseInt(NetHelper.readLine(inputStream));
                            final StringBuffer lines = new StringBuffer();
                            for (int i = 0; i < lineCount; ++i) {
                                lines.append(NetHelper.readLine(inputStream)).append("\n");
                            }
                            final String last = NetHelper.readLine(inputStream);
                            // Both stores are emptied only after the header lines are read, so a
                            // failure before this point keeps their old contents.
                            ListStore.entries.removeAllElements();
                            MainCanvas.addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(lines.toString());
                            ListStore.entries.addElement(last);
                            // The server table is read before the address line but is parsed only
                            // after the addresses are stored.
                            final String serverTable = NetHelper.readLine(inputStream);
                            final String[] addressParts = NetHelper.split(NetHelper.readLine(inputStream), ",");
                            for (int j = 0; j < addressParts.length; ++j) {
                                MainCanvas.addresses.addElement(addressParts[j].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {
                                // For "A:h1:80:1,B:h2:81:0" this gives names A and B, hosts h1 and
                                // h2, ports 80 and 81, flags 1 and 0, and ids 0 and 1. An entry
                                // with fewer than four fields, or a port outside the short range
                                // such as 40000, throws into the catch below.
                                final String[] servers = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];
                                for (int n = 0; n < servers.length; ++n) {
                                    final String[] fields = NetHelper.split(servers[n].trim(), ":");
                                    GameMidlet.serverNames[n] = fields[0];
                                    GameMidlet.serverHosts[n] = fields[1];
                                    GameMidlet.serverPorts[n] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[n] = Byte.parseByte(fields[3]);
                                    // A server's id is its index in the table.
                                    GameMidlet.serverIds[n] = n;
                                }
                                // The server arrays must be filled before they are applied.
                                // Resources load and GameScreen initialises before the login
                                // screen starts.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                MainCanvas.running = false;
                            }
                            catch (Exception ex3) {
                                // running stays true, so the whole request repeats after the next
                                // pause.
                                GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
                            }
                        }
                    }
                    finally {
                        // The connection is closed after every attempt, successful or not, and
                        // errors from close are ignored.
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
