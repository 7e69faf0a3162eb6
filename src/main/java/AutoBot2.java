/*
 * Drives an automated play loop and a server-list bootstrap. The AutoBot2 instance records the map
 * and zone where it was created. Each update tick then revives the unit if needed, accepts a
 * pending trade, walks back to that map, sells worn items when the bag is nearly full, and uses
 * the chosen item or fights monsters of targetKind. The static runLoop is separate from the
 * instance: it keeps reconnecting to a fixed server until a full reply has been parsed into
 * ListStore.entries, addresses and the GameMidlet server arrays, and then it starts the login
 * screen.
 */
import java.io.InputStream;
import java.io.OutputStream;

public class AutoBot2 extends BlockPacker {

    /**
     * Item id passed to countInBag and getItem; a tick only consumes or fights while the bag still
     * holds one.
     */
    private int item;
    static StringList serverCommands = new StringList();
    private int mode;
    /**
     * Monster kind matched by findTarget and passed to fight in mode 0.
     */
    public static int targetKind;
    public static boolean loggedIn;
    public static boolean pending;
    public static boolean running;
    public static boolean responseOk;
    public static StringList addresses = new StringList();
    public static boolean handshakeSent;

    /** Uses the item entries: with mode 0 it fights the monster of targetKind, with mode 1 it uses them up. */
    public AutoBot2(int item, int mode) {
        // The work map and zone are read from MapState at construction, so later ticks treat the
        // map the player stood on then as home.
        super.start();

        this.item = item;
        workMap = MapState.map;
        workZone = MapState.zone;
        this.mode = mode;
    }

    /**
     * Sends one sell request per match and pauses 50 ms after each one. A route is sold only when
     * it is not kept and its template id equals a positive entry of sellItems, so entries of zero
     * or less never match.
     */
    void sellWorn() {
        Unit unit = Unit.getCurrent();
        for (int idx = 0; idx < unit.worn.length; idx++) {
            Route route = unit.worn[idx];
            for (int j = 0; j < StringUtil.sellItems.length; j++) {
                // The null check must come first, because the later tests read route.template and rely
                // on short-circuit evaluation.
                if (route == null || StringUtil.sellItems[j] <= 0 || route.template.id != StringUtil.sellItems[j] || route.kept) continue;
                Dispatcher.getInstance().sell(route.id);
                NetHelper.sleepQuietly(50L);
            }
        }
    }

    /**
     * Stops at the first worn route that sellWorn would sell, so it costs at most one full scan.
     */
    boolean hasWornToSell() {
        Unit unit = Unit.getCurrent();
        for (int idx = 0; idx < unit.worn.length; idx++) {
            Route route = unit.worn[idx];
            for (int j = 0; j < StringUtil.sellItems.length; j++) {
                // This filter must stay identical to the one in sellWorn, or this check and the
                // notifications will disagree.
                if (route == null || StringUtil.sellItems[j] <= 0 || route.template.id != StringUtil.sellItems[j] || route.kept) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the last matching monster in registry order, not the first, because result is
     * overwritten on every match; it returns null when the list is empty or nothing matches. A
     * monster is skipped when its status is 0 or 1 or its kind differs from targetKind.
     */
    private static Candidate findTarget() {
        Candidate candidate;
        Candidate result = null;
        for (int idx = 0; idx < Registry.monsters.size(); idx++) {
            candidate = (Candidate) Registry.monsters.elementAt(idx);
            if (candidate.status == 0 || candidate.status == 1 || candidate.kind != AutoBot2.targetKind) continue;
            result = candidate;
        }
        return result;
    }

    /**
     * Each tick does at most one kind of work, and the checks run in priority order: revival,
     * trade acceptance, travel home, selling, then item or combat work. Every early return leaves
     * the remaining steps for a later tick.
     */
    protected void update() {
        if (isDead(Unit.getCurrent())) {
            if (Unit.autoRevive) {
                // When autoRevive is off, a dead unit simply waits, because the tick still returns
                // here.
                BlockPacker.revive(false);
            }
            return;
        }
        // Only a trade whose status is 1 is accepted; trades in any other status fall through to
        // the normal work below.
        if (Registry.trading && Registry.getTrade().status == 1) {
            Dispatcher.getInstance().acceptTrade();
            return;
        }
        if (workMap == MapState.map && workZone == MapState.zone) {
            Candidate candidate;
            // With five or fewer free bag slots, the tick only sells worn items and never fights.
            if (StringUtil.freeBagSlots() <= 5) {
                if (hasWornToSell()) {
                    sellWorn();
                    NetHelper.sleepQuietly(200L);
                }
                return;
            }
            // In mode 0, using an item is the fallback: it runs only when no live target exists.
            // For example, with items left and findTarget returning null, the tick uses one item
            // and sleeps 300 ms instead of fighting.
            if (this.mode == 0) {
                if (Unit.countInBag(this.item) > 0) {
                    candidate = AutoBot2.findTarget();
                    if (candidate == null) {
                        Dispatcher.getInstance().useItem(Unit.getItem(this.item).id);
                        NetHelper.sleepQuietly(300L);
                    } else {
                        this.fight(AutoBot2.targetKind, this.pick(Unit.firstSkill, Unit.secondSkill, Unit.thirdSkill));
                    }
                } else {
                    StringUtil.log("Đã hết vật phẩm cần sử dụng");
                    // Clearing activeTask after logging ends this task; later ticks repeat the log
                    // only if the task keeps running.
                    StringUtil.activeTask = null;
                }
            }
            // Mode 1 ignores monsters entirely and uses one item per tick with a 25 ms pause until
            // the bag count reaches zero.
            if (this.mode == 1) {
                if (Unit.countInBag(this.item) > 0) {
                    Dispatcher.getInstance().useItem(Unit.getItem(this.item).id);
                    NetHelper.sleepQuietly(25L);
                    return;
                }
                StringUtil.log("Đã hết vật phẩm cần sử dụng");
                StringUtil.activeTask = null;
            }
        } else {
            // Passing -1, -1 leaves the destination coordinates open, so the unit only has to
            // reach the stored map and zone before work resumes.
            this.goTo(workMap, workZone, -1, -1);
        }
    }

    public String toString() {
        return "Auto vpsk";
    }

    public static void runLoop() {
        // The loop only ends once running is cleared after a full load. Every failure retries after a
        // 3120 ms (1560 * 2) pause.
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // Sleeping before every attempt, including the first, spaces out retries whether
                // the last attempt failed to connect, got a negative reply or failed to parse.
                Thread.sleep(1560 * 2);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    responseOk = false;
                    try {
                        String[] parts;
                        OutputStream out = socket.getOutputStream();
                        InputStream in = socket.getInputStream();
                        // The handshake is written on each new connection.
                        // handshakeSent then stops the logo from being shown on retries.
                        if (!responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            handshakeSent = true;
                        }
                        // Only a first line of exactly "1", after trimming, counts as success; any
                        // other value makes the next line be read and shown as the error text.
                        responseOk = NetHelper.readLine(in).trim().equals("1");
                        if (!responseOk) {
                            String error = NetHelper.readLine(in);
                            GameScreen.showError(error);
                        } else {
                            // These reads must follow the server's order: info, count, that
                            // many lines, last, host list, then the comma-separated list.
                            String info = NetHelper.readLine(in);
                            // A non-numeric count line throws here, and the outer catch turns it
                            // into the connection error and a retry.
                            int hostCount = Integer.parseInt(NetHelper.readLine(in));
                            StringBuffer lines = new StringBuffer();
                            // With a count of 2 and lines "a" and "b", the buffer becomes
                            // "a\nb\n", and that string is stored as the middle ListStore entry.
                            for (int i = 0; i < hostCount; ++i) {
                                String line = NetHelper.readLine(in);
                                lines.append(line).append("\n");
                            }
                            String last = NetHelper.readLine(in);
                            // Both lists are emptied before refilling, so a retry does not append
                            // to the data from an earlier attempt.
                            ListStore.entries.removeAllElements();
                            AutoBot2.addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(lines.toString());
                            ListStore.entries.addElement(last);
                            // This local hides the static addresses field, which is why the static
                            // one is written below as AutoBot2.addresses.
                            String hostList = NetHelper.readLine(in);
                            String raw = NetHelper.readLine(in);
                            parts = NetHelper.split(raw, ",");
                            for (int i = 0; i < parts.length; ++i) {
                                // Each address is trimmed, so "x, y" yields "x" and "y".
                                AutoBot2.addresses.addElement(parts[i].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {
                                // Each comma-separated entry must have the form
                                // name:host:port:flag. For example, "A:h:5000:1" fills slot 0 with
                                // name "A", host "h", port 5000 and flag 1, and the id is simply
                                // the index. A missing field or a port outside the short range
                                // throws and lands in the catch below.
                                parts = NetHelper.split(hostList, ",");
                                GameMidlet.serverNames = new String[parts.length];
                                GameMidlet.serverHosts = new String[parts.length];
                                GameMidlet.serverPorts = new short[parts.length];
                                GameMidlet.serverFlags = new byte[parts.length];
                                GameMidlet.serverIds = new int[parts.length];
                                for (int i = 0; i < parts.length; ++i) {
                                    String part = parts[i].trim();
                                    String[] hosts = NetHelper.split(part, ":");
                                    GameMidlet.serverNames[i] = hosts[0];
                                    GameMidlet.serverHosts[i] = hosts[1];
                                    GameMidlet.serverPorts[i] = Short.parseShort(hosts[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(hosts[3]);
                                    GameMidlet.serverIds[i] = i;
                                }
                                // These four calls run only after every array is filled, and in
                                // this order; if any one throws, running stays true and the whole
                                // exchange is retried.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // Clearing running here is the only exit from the retry loop.
                                running = false;
                            }
                            catch (Exception e) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    }
                    finally {
                        // The socket is closed whether the reply succeeded or failed, and any
                        // error from close is ignored.
                        if (socket != null) {
                            try {
                                socket.close();
                            }
                            catch (Exception e) {
                                // Empty catch block
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    // Covers a failed connection and read errors outside the server-list parse;
                    // the loop then sleeps and tries again.
                    ex.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            }
            catch (Exception e) {
                // Empty catch block
            }
        }
    }
}
