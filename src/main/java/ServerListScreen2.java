import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListScreen2 extends ServerConnectionManager {
    
    // danh sách địa chỉ server nhận được
    public static StringList addresses;
    
    // các dòng văn bản đã ngắt dòng để hiển thị
    private String[] lines;
    
    // lề ngang của khung theo pixel (nhỏ hơn trên màn hình hẹp)
    private int margin = 30;
    
    // đã gửi lệnh yêu cầu tới server chưa (static, cờ toàn cục)
    public static boolean handshakeSent;
    
    // vòng lặp tải danh sách server còn chạy hay không
    public static boolean running;
    
    // true khi server trả về "1" (tải danh sách thành công)
    public static boolean responseOk;
    
    // chiều cao khung hiển thị danh sách theo pixel
    private int frameHeight;
    
    // true khi cần vẽ nhãn phía trên các dòng văn bản
    public boolean hasHeader;
    
    // bộ đếm ngược theo tick cho hành động hẹn giờ
    public int ticksLeft;
    
    public ServerListScreen2() {
        // Screens 176 px wide or narrower use a 10 px margin instead of 30.
        if (GameScreen.screenWidth <= 176) {
            this.margin = 10;
        }
    }
    
    public final void showTitle() {
        show(ButtonLabels.serverListTitle, null, null, null);
        GameScreen.pendingScreen = this;
    }
    
    /**
     * Vòng lặp tải danh sách server: kết nối tới host:port, gửi lệnh yêu cầu,
     * đọc thông tin server, danh sách địa chỉ và cấu hình, rồi khởi động game.
     * Thử lại sau mỗi lần thất bại cho tới khi thành công.
     */
    public static void fetchServerList() {
        // Retries until a full load succeeds, since only the success path below clears running;
        // every failure in an iteration is caught, so the loop goes on.
        while (ServerListScreen2.running) {
            try {
                // The connecting screen is shown only until the request has once been written;
                // later retries skip it.
                if (!ServerListScreen2.handshakeSent) {
                    GameScreen.showTimedLogo();
                }

                // chờ trước mỗi lần kết nối
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;

                try {
                    SocketClient connection = NetHelper.openConnection(host, port);
                    ServerListScreen2.responseOk = false;

                    try {
                        OutputStream out = connection.getOutputStream();
                        InputStream in = connection.getInputStream();
                        String line;

                        // The command is sent on each new connection.
                        if (!ServerListScreen2.responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            ServerListScreen2.handshakeSent = true;
                        }

                        line =
                            NetHelper.readLine(in).trim();
                        // Any reply other than exactly "1" after trimming counts as failure, and
                        // the next line is then shown as the error text.
                        ServerListScreen2.responseOk =
                            line.equals("1");

                        if (!ServerListScreen2.responseOk) {
                            GameScreen.showError(NetHelper.readLine(in));
                        } else {
                            String info =
                                    NetHelper.readLine(in);
                            // The reads below must follow the server's order: name, count, that
                            // many description lines, tip label, config line, address line. A
                            // non-numeric count throws and ends in the connect error; zero or a
                            // negative count gives an empty description.
                            int configLineCount =
                                    Integer.parseInt(NetHelper.readLine(in));
                            StringBuffer lines =
                                    new StringBuffer();

                            int i;
                            for (i = 0; i < configLineCount; ++i) {
                                lines.append(NetHelper.readLine(in))
                                 .append("\n");
                            }

                            String last =
                                    NetHelper.readLine(in);
                            ListStore.entries.removeAllElements();
                            ServerListScreen2.addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(
                                    lines.toString());
                            ListStore.entries.addElement(
                                    last);

                            String serverTable =
                                    NetHelper.readLine(in);
                            // Addresses are comma-separated and each is trimmed, so "a, b" adds
                            // "a" and "b".
                            String addressLine = NetHelper.readLine(in);
                            String[] serverAddrs =
                                    NetHelper.split(addressLine, ",");

                            for (i = 0;
                                     i < serverAddrs.length; ++i) {
                                ServerListScreen2.addresses
                                 .addElement(
                                     serverAddrs[i].trim());
                            }

                            GameScreen.pendingScreen = null;
                            try {
                                // Each comma-separated entry is "name:value:short:byte", e.g.
                                // "x:y:12:3" gives name "x", value "y", short 12 and byte 3. Fewer
                                // than four parts, or a number out of short or byte range
                                // (-128..127 for the byte), throws and shows the load error.
                                String[] entries =
                                        NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames =
                                        new String[entries.length];
                                GameMidlet.serverHosts =
                                        new String[entries.length];
                                GameMidlet.serverPorts =
                                        new short[entries.length];
                                GameMidlet.serverFlags =
                                        new byte[entries.length];
                                GameMidlet.serverIds =
                                        new int[entries.length];

                                for (i = 0; i < entries.length; ++i) {
                                    String[] entryParts =
                                            NetHelper.split(entries[i].trim(),
                                                         ":");
                                    GameMidlet.serverNames[i] =
                                            entryParts[0];
                                    GameMidlet.serverHosts[i] =
                                            entryParts[1];
                                    GameMidlet.serverPorts[i] =
                                            Short.parseShort(entryParts[2]);
                                    GameMidlet.serverFlags[i] =
                                            Byte.parseByte(entryParts[3]);
                                    GameMidlet.serverIds[i] = i;
                                }

                                // Start-up runs in this order, and running is cleared only after
                                // all four return, so a throw here leads to a retry.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                ServerListScreen2.running = false;
                            } catch (Exception configParseEx) {
                                GameScreen.showError(
                                        "L\u1ed7i load danh s\u00e1ch server");
                            }
                        }
                    } finally {
                        // The connection is closed on every path, and errors from closing are
                        // ignored.
                        if (connection != null) {
                            try {
                                connection.close();
                            } catch (Exception closeEx) {
                                // bỏ qua lỗi đóng kết nối
                            }
                        }
                    }
                } catch (Exception connectEx) {
                    connectEx.printStackTrace();
                    GameScreen.showError(
                            "Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
                }
            } catch (Exception ignored) {
            }
        }
    }
    
    public final void show(String text, ServerConnector3 left, ServerConnector3 centre, ServerConnector3 right) {
        // Wrap width is the screen minus both margins minus 40, e.g. 240 - 60 - 40 = 140 px.
        this.lines = TextRenderer.normal.wrapText(text, GameScreen.screenWidth - (this.margin << 1) - 40);
        this.leftButton = left;
        this.centreButton = centre;
        this.rightButton = right;
        
        if (centre != null) {
            // With a middle button the three sit 80 px apart; without it the two sit 90 px apart.
            // All are 26 px above the bottom edge.
            this.centreButton.x = (GameScreen.screenWidth / 2) - 35;
            this.centreButton.y = GameScreen.screenHeight - 26;
            if (left != null) {
                this.leftButton.x = (GameScreen.screenWidth / 2) - 115;
                this.leftButton.y = GameScreen.screenHeight - 26;
            }
            if (right != null) {
                this.rightButton.x = (GameScreen.screenWidth / 2) + 45;
                this.rightButton.y = GameScreen.screenHeight - 26;
            }
        } else {
            if (left != null) {
                this.leftButton.x = (GameScreen.screenWidth / 2) - 80;
                this.leftButton.y = GameScreen.screenHeight - 26;
            }
            if (right != null) {
                this.rightButton.x = (GameScreen.screenWidth / 2) + 10;
                this.rightButton.y = GameScreen.screenHeight - 26;
            }
        }
        
        this.hasHeader = false;
        // The frame is at least 80 px tall; from five lines up it is lineHeight * lines + 20, e.g.
        // 14 * 6 + 20 = 104.
        this.frameHeight = 80;
        if (this.lines.length >= 5) {
            this.frameHeight = (TextRenderer.normal.getLineHeight() * this.lines.length) + 20;
        }
    }
    
    public final void paint(ScaledGraphics g) {
        // The frame's bottom edge sits 38 px above the screen bottom.
        int labelY = GameScreen.screenHeight - this.frameHeight - 38;
        int drawY = labelY;
        
        // vẽ khung nền chứa text
        ServerListPainter.drawFrame(this.margin, labelY, (GameScreen.screenWidth - (this.margin << 1)), this.frameHeight, g);
        
        // tính vị trí bắt đầu vẽ text (canh giữa theo chiều dọc)
        int startY = labelY + ((this.frameHeight - (this.lines.length * TextRenderer.normal.getLineHeight())) / 2) - 2;
        if (this.hasHeader) {
            // The header pushes the text down 8 px and is drawn 12 px above the shifted start.
            startY += 8;
            GameScreen.drawButton(GameScreen.centerX, startY - 12, g, false);
        }
        
        // vẽ từng dòng văn bản
        for (drawY = startY, labelY = 0; labelY < this.lines.length; ++labelY) {
            TextRenderer.normal.drawString(g, this.lines[labelY], GameScreen.centerX, drawY, 2);
            drawY += TextRenderer.normal.getLineHeight();
        }
        
        super.paint(g);
    }
    
    public final void update() {
        // đếm ngược và gọi hành động hẹn giờ khi về 1
        if (this.ticksLeft > 0) {
            --this.ticksLeft;
            // The action fires when the count reaches 1, so a start value of n fires after n - 1
            // ticks, and a start value of 1 never fires.
            if (this.ticksLeft == 1) {
                GameScreen.showTimedLogo();
                this.ticksLeft = 0;
            }
        }
        super.update();
    }
    
    static {
        // The list exists before any fetch appends to it.
        ServerListScreen2.addresses = new StringList();
    }
}
