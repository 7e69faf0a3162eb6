import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

public class AutoHunt extends BlockPacker {

    public static boolean autoHuntEnabled = false;
    private long startTime;

    // Progress flags for the three boss stages (maps 157, 158, 159)
    public static boolean done157;
    public static boolean done158;
    public static boolean done159;
    public static boolean money157;
    public static boolean money158;

    public static boolean connectLoop;
    public static boolean serverCode;
    public static boolean scriptRunning;
    public static boolean money159;
    public static boolean running;
    public static boolean responseOk;
    public static StringList addresses = new StringList();
    public static boolean handshakeSent;

    private long lastDoneLog;

    /**
     * Maps level ranges to a cave map id: 30–39→91, 40–49→94, 50–59→105, 60–69→114, 70–89→125, 90
     * and up→157. Below 30 gives -1.
     */
    public static int caveMap() {
        if (Unit.getCurrent().level >= 30 && Unit.getCurrent().level <= 39) {
            return 91;
        }
        if (Unit.getCurrent().level >= 40 && Unit.getCurrent().level <= 49) {
            return 94;
        }
        if (Unit.getCurrent().level >= 50 && Unit.getCurrent().level <= 59) {
            return 105;
        }
        if (Unit.getCurrent().level >= 60 && Unit.getCurrent().level <= 69) {
            return 114;
        }
        if (Unit.getCurrent().level >= 70 && Unit.getCurrent().level <= 89) {
            return 125;
        }
        return Unit.getCurrent().level >= 90 ? 157 : -1;
    }

    /**
     * Pinned to the Vietnam zone so hour/minute checks do not follow the device zone. Callers pass
     * HOUR_OF_DAY and MINUTE.
     */
    public static int getCalendarField(int field) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        return instance.get(field);
    }

    /**
     * Same ranges as caveMap. Below 30 gives "", used only in toString.
     */
    public static String caveLevel() {
        if (Unit.getCurrent().level >= 30 && Unit.getCurrent().level <= 39) {
            return "35";
        }
        if (Unit.getCurrent().level >= 40 && Unit.getCurrent().level <= 49) {
            return "45";
        }
        if (Unit.getCurrent().level >= 50 && Unit.getCurrent().level <= 59) {
            return "55";
        }
        if (Unit.getCurrent().level >= 60 && Unit.getCurrent().level <= 69) {
            return "65";
        }
        if (Unit.getCurrent().level >= 70 && Unit.getCurrent().level <= 89) {
            return "75";
        }
        return Unit.getCurrent().level >= 90 ? "95" : "";
    }

    public void start() {
        super.prepare();
        workMap = caveMap();
        items = MapState.itemsOn(caveMap());
        workZone = -2;
        autoHuntEnabled = false;
        startTime = System.currentTimeMillis();
        done157 = false;
        done158 = false;
        done159 = false;
        money157 = false;
        money158 = false;
        money159 = false;
        if (connectLoop) {
            connectLoop = false;
        }
    }

    protected void update() {
        if (BlockPacker.isDead(Unit.getCurrent())) {
            BlockPacker.revive(false);
        } else {
            if (Registry.party.size() > 1) {
                Dispatcher.getInstance().requestParty();
            }
            // Map 157 uses the three-stage boss sequence. The other maps either act in place or
            // move to the work map.
            if (caveMap() == 157) {
                handleTrackedState();
            } else {
                if (MapState.map == workMap) {
                    fight(-1, pick(Unit.firstSkill, Unit.secondSkill, Unit.thirdSkill));
                    return;
                }
                goTo(workMap, workZone, -1, -1);
            }
        }
    }

    /**
     * Runs the three boss maps in order: 157, then 158, then 159. In each map the
     * money flag (money157, money158, money159) records that a type-19 item was seen, and the
     * done flag (done157, done158, done159) is set once it is gone again.
     */
    private void handleTrackedState() {
        int hour = getCalendarField(Calendar.HOUR_OF_DAY);
        int minute = getCalendarField(Calendar.MINUTE);
        // Standing in any boss map with Unit.bossTimeLeft at 0 while any progress is recorded clears
        // all flags, so the run starts over from map 157.
        if ((MapState.map == 157 || MapState.map == 158 || MapState.map == 159)
                && Unit.bossTimeLeft == 0
                && (done157 || done158 || done159 || money157 || money158 || money159)) {
            done157 = false;
            done158 = false;
            done159 = false;
            money157 = false;
            money158 = false;
            money159 = false;
            workMap = 157;
        }
        if (!done157 && !done158 && !done159) {
            if (MapState.map == 157) {
                if (!moneyLying() && money157) {
                    done157 = true;
                    NetHelper.sleepQuietly(250L);
                    return;
                }
                if (!money157 && !moneyLying()) {
                    fight(199, -1);
                    return;
                } else if (moneyLying()) {
                    money157 = true;
                    pickUpNearest();
                    return;
                }
            } else {
                goTo(157, -2, -1, -1);
            }
        } else if (done157 && !done158 && !done159) {
            if (MapState.map == 158) {
                if (!moneyLying() && money158) {
                    done158 = true;
                    NetHelper.sleepQuietly(250L);
                    return;
                }
                if (!money158 && !moneyLying()) {
                    fight(200, -1);
                    return;
                } else if (moneyLying()) {
                    money158 = true;
                    pickUpNearest();
                    return;
                }
            } else {
                goTo(158, -2, -1, -1);
            }
        } else if (done157 && done158 && !done159) {
            if (MapState.map == 159) {
                if (money159 && !moneyLying()) {
                    done159 = true;
                    NetHelper.sleepQuietly(250L);
                    return;
                }
                if (!money159 && !moneyLying()) {
                    // Hours and minutes come from the fixed Vietnam zone. The window covers all of
                    // hour Grid.hourBefore plus the first Grid.stayMinutes minutes of the next hour.
                    // Outside it, 198 is always sent.
                    if (hour == Grid.hourBefore || (hour == Grid.hourBefore + 1 && minute < Grid.stayMinutes)) {
                        if (Unit.bossTimeLeft < 61) {
                            fight(198, -1);
                            return;
                        }
                        // lastDoneLog starts at 0, so the first check fires at once. After that it
                        // fires at most once per 30 s.
                        if (System.currentTimeMillis() - lastDoneLog >= 30000L) {
                            StringUtil.log("Xong 3 boss!!");
                            lastDoneLog = System.currentTimeMillis();
                            checkBossDone();
                            checkBossDone2();
                        }
                    } else {
                        fight(198, -1);
                    }
                }
                if (moneyLying()) {
                    money159 = true;
                    pickUpNearest();
                    return;
                }
            } else {
                goTo(159, -2, -1, -1);
            }
        } else if (done157 && done158 && done159) {
            if (MapState.map == 157 || MapState.map == 158 || MapState.map == 159) {
                if (System.currentTimeMillis() - lastDoneLog >= 30000L) {
                    StringUtil.log("Xong 3 boss");
                    lastDoneLog = System.currentTimeMillis();
                    // checkBossDone must run first: when it clears serverCode, checkBossDone2 can
                    // run in the same pass.
                    checkBossDone();
                    checkBossDone2();
                }
            } else {
                goTo(157, -2, -1, -1);
            }
        }
    }

    /**
     * Fires only in minute 1 of hour Grid.hourBefore + 1 (Vietnam time). Clearing serverCode keeps
     * it from repeating.
     */
    public static void checkBossDone() {
        int hour = getCalendarField(Calendar.HOUR_OF_DAY);
        int minute = getCalendarField(Calendar.MINUTE);
        if (serverCode && !scriptRunning && hour == Grid.hourBefore + 1 && minute == 1) {
            StringList list = new StringList();
            list.addElement(Unit.getCurrent());
            Dispatcher.getInstance().send(new StringList(), list, 2);
            serverCode = false;
            StringUtil.refresh();
        }
    }

    public static void checkBossDone2() {
        if (scriptRunning && !serverCode) {
            StringUtil.refresh();
            NetHelper.sleepQuietly(1000L);
            NetHelper.processPending();
            scriptRunning = false;
        }
    }

    /**
     * True while an item of type 19 (money) lies on the map. The stage logic treats this as the boss
     * still being present.
     */
    public static boolean moneyLying() {
        for (int i1 = 0; i1 < Registry.mapItems.size(); i1++) {
            if (((ServerListLoader8) Registry.mapItems.elementAt(i1)).template.type == 19) {
                return true;
            }
        }
        return false;
    }

    public static void pickUpNearest() {
        // Starting at 115 means only entries closer than 115 tiles can be chosen. With no
        // candidate, nothing is selected.
        int best = 115;
        ServerListLoader8 nearest = null;
        Unit unit = Unit.getCurrent();
        for (int i2 = 0; i2 < Registry.mapItems.size(); i2++) {
            ServerListLoader8 item = (ServerListLoader8) Registry.mapItems.elementAt(i2);
            int dist = distance(unit.x, unit.y, item.x, item.y);
            if ((best == -1 || dist < best)
                    && (StringUtil.isWanted(item.template) || unit.state == 1 && item.template.id == 218)
                    && (StringUtil.freeBagSlots() > 2 || item.template.type == 19 || item.template.stackable && Unit.countInBag(item.template.id) > 0)) {
                best = dist;
                nearest = item;
            }
        }
        if (nearest != null) {
            Dispatcher.getInstance().pickUp(nearest.id);
        }
    }

    // Integer approximation of the Euclidean distance using Newton's method
    public static int distance(int x1, int y1, int x2, int y2) {
        int sq;
        if ((sq = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) <= 0) {
            return 0;
        }
        // sq is at least 1 here, so guess is at least 1 and guess << 1 is never zero on the first
        // step.
        int guess = (sq + 1) / 2;
        int prev;
        do {
            prev = guess;
            guess = guess / 2 + sq / (guess << 1);
        } while (Math.abs(prev - guess) > 1);
        return guess;
    }

    public static void loadLoop() {
        // Retries every 3120 ms until a full server list has loaded. Any failure leaves
        // running set. Interrupts and other errors are swallowed by the outer catch.
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    responseOk = false;
                    try {
                        OutputStream out = socket.getOutputStream();
                        InputStream input = socket.getInputStream();
                        // HELLO is sent on each attempt until one succeeds. The logo is shown only
                        // before the first send.
                        if (!responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            handshakeSent = true;
                        }
                        // The reply starts with "1" on success. Any other first line is followed
                        // by a single error message line.
                        responseOk = NetHelper.readLine(input).trim().equals("1");
                        if (!responseOk) {
                            GameScreen.showError(NetHelper.readLine(input));
                        } else {
                            // A successful reply carries: name, a line count, that many lines, a
                            // last line, the server table, and a comma list of addresses.
                            String info = NetHelper.readLine(input);
                            int count = Integer.parseInt(NetHelper.readLine(input));
                            StringBuffer buffer = new StringBuffer();
                            for (int k = 0; k < count; k++) {
                                buffer.append(NetHelper.readLine(input)).append("\n");
                            }
                            String last = NetHelper.readLine(input);
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(buffer.toString());
                            ListStore.entries.addElement(last);
                            String serverTable = NetHelper.readLine(input);
                            String[] parts = NetHelper.split(NetHelper.readLine(input), ",");
                            for (int k = 0; k < parts.length; k++) {
                                addresses.addElement(parts[k].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {
                                // Each port entry is "key:value:short:byte". A missing field or
                                // bad number shows an error and keeps running, so the load
                                // repeats.
                                String[] servers = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];
                                int k = 0;
                                while (k < servers.length) {
                                    String[] fields = NetHelper.split(servers[k].trim(), ":");
                                    GameMidlet.serverNames[k] = fields[0];
                                    GameMidlet.serverHosts[k] = fields[1];
                                    GameMidlet.serverPorts[k] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[k] = Byte.parseByte(fields[3]);
                                    // The array index is taken before k++ runs, so indexes[i]
                                    // equals i.
                                    GameMidlet.serverIds[k] = k++;
                                }
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                running = false;
                            } catch (Exception e) {
                                GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
                            }
                        }
                    } finally {
                        // Closing happens even after a read error. Exceptions from close are
                        // ignored so the original failure is reported.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
                }
            } catch (Exception e) {
            }
        }
    }

    public String toString() {
        return new StringBuffer().append("Auto hang \u0111\u1ed9ng ").append(caveLevel()).toString();
    }
}
