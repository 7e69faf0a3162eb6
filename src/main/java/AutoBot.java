/*
 * Runs an automated monster-hunting task and, separately, loads a server list from a remote
 * endpoint. start and begin read task 1 from Registry, and start also picks the target map and
 * zone. Each update call then fetches a missing task while in a village, travels to the target,
 * revives, fights and uses potions by thresholds. connectToServer retries a handshake until the
 * reply is accepted and the server table parses. It then fills the GameMidlet server arrays, loads
 * resources, opens the login screen and clears running to end the loop.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class AutoBot extends BlockPacker {
    /**
     * A null task makes update try to fetch one from Registry while the player stands in a
     * village.
     */
    private ServerConnector12 task;
    public int monsterKind;
    public static boolean autoHuntEnabled;
    public static long lastTickTime;
    public static boolean running;
    public static boolean responseOk;
    /**
     * Replaced on each successful reply with the trimmed entries of a comma-separated line.
     */
    public static StringList addresses = new StringList();
    /**
     * Once set, later retries skip the timed logo.
     */
    public static boolean handshakeSent;

    public final void start() {
        super.prepare();
        this.task = Registry.task(1);
        if (this.task != null) {
            this.monsterKind = this.task.monsterKind;
            this.workMap = this.task.map;
            // The current zone is kept only on the task map and only when it is a multiple of 5:
            // zone 10 is kept, while zone 7 falls through to zone 5.
            if (MapState.map == this.task.map && MapState.zone % 5 == 0) {
                this.workZone = MapState.zone;
                return;
            }
        }
        this.workZone = 5;
    }

    @Override
    public void begin() {
        this.task = Registry.task(1);
        super.begin();
    }

    public final void update() {
        if (this.task == null)  {
            if (MapState.isVillage(MapState.map)) {
                // After talking, it waits two seconds before reading the task again, since the
                // task may not be available right away; this tick then ends whether or not the
                // zone was set.
                Registry.talk(25, 2, 0);
                NetHelper.sleepQuietly(2000L);
                this.task = Registry.task(1);
                if (this.task == null) {
                    return;
                }
                this.monsterKind = this.task.monsterKind;
                this.workMap = this.task.map;
                if (MapState.map == this.task.map && MapState.zone % 5 == 0) {
                    this.workZone = MapState.zone;
                    return;
                }
                return;
            }
            // Outside a village with no task, goTo runs and the tick continues with whatever
            // workMap already holds.
            goTo(1, -2, -1, -1);
        }
        if (this.workMap >= 0) {
            // A dead unit ends the tick, and revive is attempted only when autoRevive is on.
            if (BlockPacker.isDead(Unit.getCurrent())) {
                if (Unit.autoRevive) {
                    BlockPacker.revive(true);
                }
                return;
            }
            if (MapState.map == this.workMap && MapState.zone == this.workZone) {
                // When done reaches needed, clearing activeTask stops this task.
                if (this.task != null && this.task.done >= this.task.needed) {
                    StringUtil.log("Xong Tà Thú");
                    StringUtil.activeTask = null;
                    return;
                }
                fight(this.monsterKind, 8);
                // The threshold uses integer percent: with maxHp 1000 and hpPercent 30 it is 300,
                // so hp 299 uses potion 17.
                if (Unit.getCurrent().hp < Unit.getCurrent().maxHp * StringUtil.hpPercent / 100) {
                    Unit.getCurrent().usePotion(17);
                }

                if (Unit.getCurrent().mp < Unit.getCurrent().maxMp * StringUtil.mpPercent / 100) {
                    // Current time in whole seconds, compared with each effect's start.
                    int i = (int) (System.currentTimeMillis() / 1000L);
                    // Skip while effect 21 still has at least 2 seconds left
                    for (int i1 = 0; i1 < Unit.getCurrent().effects.size(); i1++) {
                        ServerConnector5 effect;
                        // Remaining time is delaySeconds minus the seconds since slotIndex:
                        // delaySeconds 10 with 5 seconds elapsed leaves 5, so no potion is used.
                        if ((effect = (ServerConnector5) Unit.getCurrent().effects.elementAt(i1)).preset.id == 21 && effect.delaySeconds - (i - effect.slotIndex) >= 2)
                            return;
                    }
                    Unit.getCurrent().usePotion(16);
                    return;
                }
            } else {
                goTo(this.workMap, this.workZone, this.posX, this.posY);
            }
        } else {
            // A negative workMap means there is no target, so the task is dropped.
            StringUtil.activeTask = null;
        }
    }

    @Override
    public final String toString() {
        return "Auto Tà Thú";
    }

    public static void connectToServer() {
        // Retries until a full successful load sets running to false; the outer catch drops
        // anything thrown, including an interrupted sleep.
        while (running)
            try {
                if (!handshakeSent)
                    GameScreen.showTimedLogo();
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    // Reset before each attempt, so the handshake line is written on every
                    // connection.
                    responseOk = false;
                    try {
                        OutputStream out = socket.getOutputStream();
                        InputStream in = socket.getInputStream();
                        if (!responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            handshakeSent = true;
                        }
                        // A first line of "1" means accepted; otherwise the next line is shown as
                        // the error.
                        responseOk = NetHelper.readLine(in).trim().equals("1");
                        if (!responseOk)
                            GameScreen.showError(NetHelper.readLine(in));
                        else {
                            String info = NetHelper.readLine(in);
                            int i1;
                            // Count of the lines that follow, joined with newlines into a single
                            // entry.
                            i1 = Integer.parseInt(NetHelper.readLine(in));
                            StringBuffer sbuf = new StringBuffer();
                            for (int index = 0; index < i1; index++)
                                sbuf.append(NetHelper.readLine(in)).append("\n");

                            String last = NetHelper.readLine(in);
                            // ListStore ends up holding three entries in order: info, the joined
                            // lines and the last line.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(sbuf.toString());
                            ListStore.entries.addElement(last);

                            // The server table line comes before the address line.
                            String serverTable = NetHelper.readLine(in);
                            String[] addressParts = NetHelper.split(NetHelper.readLine(in), ",");
                            for (int index = 0; index < addressParts.length; index++)
                                addresses.addElement(addressParts[index].trim());

                            GameScreen.pendingScreen = null;

                            try {
                                // Server entries are comma-separated, each as name:value:port:flag
                                String[] servers = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];
                                for (int i2 = 0; i2 < servers.length; i2++) {
                                    // For example, "A:h:1234:1" gives name A, host h, port 1234
                                    // and flag 1, and the id is the entry's index. Fewer than four
                                    // fields or an unparsable number jumps to the catch, and the
                                    // loop retries.
                                    String[] fields = NetHelper.split(servers[i2].trim(), ":");
                                    GameMidlet.serverNames[i2] = fields[0];
                                    GameMidlet.serverHosts[i2] = fields[1];
                                    GameMidlet.serverPorts[i2] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[i2] = Byte.parseByte(fields[3]);
                                    GameMidlet.serverIds[i2] = i2;
                                }
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // Only this path ends the loop.
                                running = false;

                            } catch (Exception exc) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        // The socket is closed on every path, including a rejected handshake.
                        if (socket != null)
                            try {
                                socket.close();
                            } catch (Exception exc) {
                            }
                    }
                } catch (Exception exc) {
                    // A connection failure shows a message, and the loop tries again after the
                    // next delay.
                    exc.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception exc) {
            }
    }
}
