/*
 * Moves a point each tick toward a unit's primary target, or its secondary target when there is no
 * primary, covering a fraction of the remaining distance per step. It detaches itself from the
 * unit once a countdown ends or the point enters a box around the target. paint turns the
 * direction to the target into a sprite frame and transform. A separate static routine,
 * fetchServerList, keeps connecting to a fixed host until it gets a server list and parses it into
 * ListStore and GameMidlet, then starts the login screen. The static tables and flags are shared
 * by every instance and by that routine.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader21 {

    /**
     * Position and timer start at zero, so unless a caller sets timer first, the first tick moves
     * once and then detaches.
     */
    public ServerListLoader21(Unit unit, ServerConnector11 connector) {
        this.connector = connector;
        this.unit = unit;
    }

    /**
     * Call once per frame. The method returns early while still chasing, and otherwise falls
     * through to detach, which also happens at once when the unit has no target.
     */
    public final void tick() {
        if (this.unit.primaryTarget != null || this.unit.secondaryTarget != null) {
            if (this.unit.primaryTarget != null) {
                this.targetX = this.unit.primaryTarget.x;
                // The aim point sits a quarter of the target's height above its y.
                this.targetY = this.unit.primaryTarget.y - this.unit.primaryTarget.height / 4;
            } else if (this.unit.secondaryTarget != null) {
                this.targetX = this.unit.secondaryTarget.x;
                this.targetY = this.unit.secondaryTarget.y - this.unit.secondaryTarget.height / 4;
            }
            int dx = this.targetX - this.x;
            int dy = this.targetY - this.y;
            int shift = 4;
            // A smaller shift moves a larger share of the gap. With remainders at zero, dx=10 and
            // dy=10 gives shift 2, deltaX=40, and 40>>2=10, so the point reaches the target. At
            // shift 4 it moves a quarter of the gap, and at shift 3 half.
            if (dx + dy < 30) {
                shift = 2;
            } else if (dx + dy < 60) {
                shift = 3;
            }

            // Ease toward the target; the low four bits carry the sub-step remainder.
            if (this.x != this.targetX) {
                // Gaps of at most 4 snap straight to the target, so small gaps are not left to the
                // shifted step.
                if (dx > 0 && dx < 5) {
                    this.x = this.targetX;
                } else if (dx < 0 && dx > -5) {
                    this.x = this.targetX;
                } else {
                    // For example, dx=40 at shift 4 gives deltaX=160, x moves by 10, and the
                    // remainder keeps 160&15=0.
                    this.deltaX = this.targetX - this.x << 2;
                    this.remainderX += this.deltaX;
                    this.x += this.remainderX >> shift;
                    this.remainderX &= 15;
                }
            }

            if (this.y != this.targetY) {
                if (dy > 0 && dy < 5) {
                    this.y = this.targetY;
                } else if (dy < 0 && dy > -5) {
                    this.y = this.targetY;
                } else {
                    this.deltaY = this.targetY - this.y << 2;
                    this.remainderY += this.deltaY;
                    this.y += this.remainderY >> shift;
                    this.remainderY &= 15;
                }
            }

            // The box extends a quarter of the target's width and height each way from the aim
            // point.
            int minX = 0;
            int minY = 0;
            int maxX = 0;
            int maxY = 0;
            if (this.unit.primaryTarget != null) {
                minX = this.targetX - this.unit.primaryTarget.width / 4;
                maxX = this.targetX + this.unit.primaryTarget.width / 4;
                minY = this.targetY - this.unit.primaryTarget.height / 4;
                maxY = this.targetY + this.unit.primaryTarget.height / 4;
            } else if (this.unit.secondaryTarget != null) {
                minX = this.targetX - this.unit.secondaryTarget.width / 4;
                maxX = this.targetX + this.unit.secondaryTarget.width / 4;
                minY = this.targetY - this.unit.secondaryTarget.height / 4;
                maxY = this.targetY + this.unit.secondaryTarget.height / 4;
            }

            if (this.timer > 0) {
                --this.timer;
            }

            // Keep going until the timer runs out or the position lies inside the target's box.
            if (this.timer != 0 && (this.x < minX || this.x > maxX || this.y < minY || this.y > maxY)) {
                return;
            }
        }
        this.detach();
    }

    /**
     * Clears the unit's projectile reference and zeroes all motion state, so a reused instance
     * starts from the origin. The unit is released only when its shouldRelease flag is set.
     */
    private void detach() {
        this.unit.projectile = null;
        this.remainderY = 0;
        this.remainderX = 0;
        this.deltaY = 0;
        this.deltaX = 0;
        this.targetY = 0;
        this.targetX = 0;
        this.y = 0;
        this.x = 0;
        this.unit.clearFlags();
        if (this.unit.shouldRelease) {
            this.unit.release();
        }
    }


    private ServerConnector11 connector;
    private Unit unit;
    private int targetX;
    private int targetY;
    private int deltaX;
    private int deltaY;
    private int remainderX;
    private int remainderY;
    /**
     * Counts ticks left, and is decremented only while positive.
     */
    public int timer = 0;
    public int x;
    public int y;
    /**
     * Indexed by the sector step, giving which connector slot supplies the frame.
     */
    private static byte[] frameSlots;
    /**
     * Adjacent pairs bound the angle ranges that paint tests in order.
     */
    private static int[] sectorBounds;
    /**
     * Holds one drawing transform per step, 16 entries in all.
     */
    private static int[] transforms;
    /**
     * Keeps fetchServerList looping. It is cleared only after a list parses and the login screen
     * starts.
     */
    public static boolean running;
    /**
     * Becomes true when the server's status line reads "1".
     */
    public static boolean responseOk;
    public static StringList addresses;
    /**
     * While false, each attempt first shows the timed logo.
     */
    public static boolean handshakeSent;

    public final void paint(ScaledGraphics g) {
        // Example: an angle of 40 fails the ranges 0..15 and 15..37 and matches 37..52, giving
        // step 2, frame slot 2 and transform 0. An angle in no range leaves step at 16.
        int angle = TrigMath.atan2(this.targetX - this.x, -(this.targetY - this.y));
        int step;
        for (step = 0;
             step < sectorBounds.length - 1 && (angle < sectorBounds[step]
                     || angle > sectorBounds[step + 1]);
             ++step) {
            ;
        }

        // Steps 16 and up share step 0's frame, which keeps the index inside transforms' 16
        // entries.
        step = step >= 16 ? 0 : step;

        try {
            Drawer.draw(g, this.connector.slots[frameSlots[step]],
                    this.x, this.y, transforms[step], 3);
        } catch (Exception e) {
            // A failed draw, such as a missing slot, skips this frame without stopping the caller.
            ;
        }

    }

    /**
     * Blocks the calling thread until a list loads, so it is meant for its own thread.
     */
    public static void fetchServerList() {
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // Each attempt, including a retry after a failure, waits this long before
                // connecting.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;

                try {
                    SocketClient client = NetHelper.openConnection(host, port);
                    responseOk = false;
                    try {
                        OutputStream out = client.getOutputStream();
                        InputStream in = client.getInputStream();
                        if (!responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            handshakeSent = true;
                        }

                        // The reply must begin with a status line. When it is not "1", the next
                        // line is shown as the error and the loop retries.
                        responseOk = NetHelper.readLine(in).trim().equals("1");

                        if (!responseOk) {
                            GameScreen.showError(NetHelper.readLine(in));
                        } else {
                            String header = NetHelper.readLine(in);
                            // The count line says how many body lines follow. Text that is not a
                            // number jumps to the connection error below.
                            int lineCount = Integer.parseInt(NetHelper.readLine(in));
                            StringBuffer body = new StringBuffer();

                            for (int i = 0; i < lineCount; ++i) {
                                body.append(NetHelper.readLine(in)).append("\n");
                            }

                            String footer = NetHelper.readLine(in);
                            // Old entries are replaced by exactly three: header, joined body,
                            // footer.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(header);
                            ListStore.entries.addElement(body.toString());
                            ListStore.entries.addElement(footer);

                            // Two more lines follow the footer: the comma-separated server
                            // entries, then a comma-separated list of addresses.
                            String serverSpec = NetHelper.readLine(in);
                            String[] addressParts = NetHelper.split(NetHelper.readLine(in), ",");

                            for (int i = 0; i < addressParts.length; ++i) {
                                addresses.addElement(addressParts[i].trim());
                            }

                            GameScreen.pendingScreen = null;

                            try {
                                String[] servers = NetHelper.split(serverSpec, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];

                                for (int i = 0; i < servers.length; ++i) {
                                    // Each entry needs name:value:short:byte. Fewer parts or an
                                    // out-of-range number throws into the catch below, and since
                                    // running stays true the loop tries again.
                                    String[] parts = NetHelper.split(servers[i].trim(), ":");
                                    GameMidlet.serverNames[i] = parts[0];
                                    GameMidlet.serverHosts[i] = parts[1];
                                    GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
                                    // Ids are just list positions.
                                    GameMidlet.serverIds[i] = i;
                                }

                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // Ends the while loop only after every setup step has succeeded.
                                running = false;
                            } catch (Exception e) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }

                        }
                    } finally {
                        if (client != null) {
                            try {
                                client.close();
                            } catch (Exception e) {
                                ;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Covers connect, read and number-format failures, all of which lead to a
                    // retry on the next pass.
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {
                // Swallows anything else, including an interrupted sleep, so the loop keeps going
                // while running is true.
                ;
            }
        }

    }

    static {
        // Frames repeat in the cycle 0,1,2,1 and are read at indices 0 to 15.
        frameSlots = new byte[]{0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0};
        sectorBounds = new int[]{0, 15, 37, 52, 75, 105, 127, 142, 165, 195, 217, 232, 255, 285, 307, 322, 345, 370};
        transforms = new int[]{0, 0, 0, 7, 6, 6, 6, 2, 2, 3, 3, 4, 5, 5, 5, 1};
        addresses = new StringList();
    }
}
