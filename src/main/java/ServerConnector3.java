/*
 * Combines a tappable on-screen button with a static loop that fetches start-up data from a
 * server. For a button, update() calls isTapped(), which reads GameScreen's pointer flags, and on
 * a tap calls dispatch(), which sends the command and data to parent or to the GameScreen
 * instance. connectLoop() repeats while running is true: it connects, sends a handshake and reads
 * a status line. When the server accepts, it fills ListStore.entries and addresses, builds the
 * GameMidlet server arrays, starts the login screen and clears running.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class ServerConnector3 {

    /**
     * Top-left pixel position of the button; update() requires both to be above zero.
     */
    public int x = 0;
    public int y = 0;
    /**
     * Defaults to GameScreen2's button size; isTapped() grows this area by 3 pixels on each side.
     */
    public int width = GameScreen2.buttonWidth;
    public int height = GameScreen2.buttonHeight;
    /**
     * Set by isTapped() while the pointer is tracked inside the button; paint() uses it to choose
     * the pressed image.
     */
    public boolean pressed = false;
    public String text;
    public String[] items;
    public int command;
    public Object data;
    private Image image;
    private Image icon;
    /**
     * When non-null, paint() draws only this image, with no background and no label.
     */
    public Image frame;
    /**
     * Gets the command from dispatch(); when null, the GameScreen instance gets it.
     */
    public ResponseCallback parent;

    public ServerConnector3(String label, ResponseCallback parent, int command, Object data, int x, int y) {
        this.text = label;
        this.command = command;
        this.parent = parent;
        this.data = data;
        this.x = x;
        this.y = y;
        this.width = GameScreen2.buttonWidth;
        this.height = GameScreen2.buttonHeight;
        this.image = null;
        this.icon = null;
    }

    /**
     * Leaves width and height at the GameScreen2 defaults from the field initializers.
     */
    public ServerConnector3(String label, ResponseCallback parent, int command, Object data) {
        this.text = label;
        this.command = command;
        this.parent = parent;
        this.data = data;
    }

    public ServerConnector3(String label, int command, Object data) {
        this.text = label;
        this.command = command;
        this.data = data;
    }

    /**
     * Constructors without a position leave x and y at 0, so update() never fires for
     * these buttons.
     */
    public ServerConnector3(String label, int command) {
        this.text = label;
        this.command = command;
    }

    // Tham số thứ hai không được dùng
    public ServerConnector3(String label, int pad, int x, int y) {
        this.text = label;
        // A command of 0 makes dispatch() do nothing, so this button only shows a label.
        this.command = 0;
        this.x = x;
        this.y = y;
    }

    /**
     * Only positive commands are sent; the return stops a command with a parent from also going to
     * GameScreen.
     */
    public final void dispatch() {
        if (this.command > 0) {
            if (this.parent != null) {
                this.parent.handle(this.command, this.data);
                return;
            }
            GameScreen.getInstance().handle(this.command, this.data);
        }
    }

    public final void paint(ScaledGraphics g) {
        int px = this.x;
        int py = this.y;
        int iw;
        int ih;
        if (this.frame != null) {
            iw = ScaledGraphics.getImageWidth(this.frame);
            ih = ScaledGraphics.getImageHeight(this.frame);
            // The draw point is shifted by half the frame size; for example, a 40x20 frame at
            // (10,10) is drawn at (30,20) with anchor 3.
            g.drawImage(this.frame, px + iw / 2, py + ih / 2, 3);
        } else {
            if (this.text != "") {
                if (!this.pressed) {
                    g.drawImage(Registry.buttonImage, px, py, 0);

                } else {
                    g.drawImage(Registry.buttonPressedImage, px, py, 0);
                }
            }
            // The label is drawn 36 pixels right and 6 down from the position, whether or not a
            // background was drawn.
            TextRenderer.normal.drawString(g, this.text, px + 36, py + 6, 2);
        }
    }

    public final boolean isTapped() {
        // Cleared on every call, so the highlight lasts only while the pointer stays inside.
        this.pressed = false;
        // For a button at (50,100) sized 80x30, the hit box runs from x 47 to 133 and from y 97 to
        // 133.
        if (GameScreen.isLastPointerInside(this.x - 3, this.y - 3, this.width + 6, this.height + 6)) {
            if (GameScreen.pointerTracking) {
                this.pressed = true;
            }
            if (GameScreen.clickPending) {
                if (GameScreen.pressed) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void update() {
        if (this.x > 0 && this.y > 0 && this.isTapped()) {
            this.dispatch();
            // Clearing the tracking flag and the highlight stops the same touch from firing again
            // on the next update.
            GameScreen.pointerTracking = false;
            this.pressed = false;
        }
    }

    /**
     * Must be true for connectLoop() to run; it is cleared only after a successful setup.
     */
    public static boolean running;
    public static boolean responseOk;
    public static StringList addresses = new StringList();
    /**
     * Once a handshake has been sent, later attempts no longer show the timed logo.
     */
    public static boolean handshakeSent;

    /**
     * Blocks the calling thread. Each pass waits 3120 ms before connecting. The empty outer catch
     * swallows errors such as an interrupted sleep, and the loop goes on.
     */
    public static void connectLoop() {
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient socket = null;
                    try {
                        socket = NetHelper.openConnection(host, port);
                        responseOk = false;
                        OutputStream os = socket.getOutputStream();
                        InputStream is = socket.getInputStream();

                        // The handshake is written on each new connection.
                        if (!responseOk) {
                            // Gửi handshake
                            NetHelper.writeLine(os, Protocol.handshake);
                            handshakeSent = true;
                        }

                        // Đọc kết quả kiểm tra
                        String status = NetHelper.readLine(is).trim();
                        // Only the trimmed value "1" counts as accepted; any other status is
                        // followed by one error-message line.
                        responseOk = status.equals("1");
                        if (!responseOk) {
                            // Nếu không valid thì đọc và hiển thị thông báo lỗi từ server
                            String errMsg = NetHelper.readLine(is);
                            GameScreen.showError(errMsg);
                        } else {
                            String title = NetHelper.readLine(is);
                            // A count that is not a number reaches the catch below and shows the
                            // connection error; tips "a" and "b" become "a\nb\n".
                            int tipCount = Integer.parseInt(NetHelper.readLine(is));
                            StringBuffer tipsBuffer = new StringBuffer();
                            for (int i = 0; i < tipCount; i++) {
                                tipsBuffer.append(NetHelper.readLine(is)).append("\n");
                            }
                            String last = NetHelper.readLine(is);
                            // Title, lines and last are appended in this order.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(title);
                            ListStore.entries.addElement(tipsBuffer.toString());
                            ListStore.entries.addElement(last);
                            String serverDefs = NetHelper.readLine(is);
                            String addressLine = NetHelper.readLine(is);
                            String[] addressParts = NetHelper.split(addressLine, ",");
                            for (int i = 0; i < addressParts.length; i++) {
                                addresses.addElement(addressParts[i].trim());
                            }
                            GameScreen.pendingScreen = null;
                            
                            // Tự động cấu hình endpoint từ server
                            try {
                                // Each definition has the form name:host:port:flags; for example,
                                // "A:h:1234:1" gives port 1234 and flag 1. Fewer than four fields,
                                // a port outside the short range or a flag outside the byte range
                                // throws and is caught below.
                                String[] defs = NetHelper.split(serverDefs, ",");
                                GameMidlet.serverNames = new String[defs.length];
                                GameMidlet.serverHosts = new String[defs.length];
                                GameMidlet.serverPorts = new short[defs.length];
                                GameMidlet.serverFlags = new byte[defs.length];
                                GameMidlet.serverIds = new int[defs.length];

                                for (int i = 0; i < defs.length; i++) {
                                    String[] fields = NetHelper.split(defs[i].trim(), ":");
                                    GameMidlet.serverNames[i] = fields[0];
                                    GameMidlet.serverHosts[i] = fields[1];
                                    GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                                    // Ids are just list positions, from 0 upward.
                                    GameMidlet.serverIds[i] = i;
                                }
                                // Resources are loaded and the screen is set up only after the
                                // server list is applied.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // Ends the loop after this pass; the finally block below still
                                // closes the socket.
                                running = false;
                            } catch (Exception e) {
                                // running stays true here, so the loop connects again after the
                                // next wait.
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        // Runs on success and on failure, so each pass closes its own connection.
                        if (socket != null) {
                            try { socket.close(); } catch (Exception e) {}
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
