/*
 * Each update call runs one step of quest automation for the current unit. It stops when the quest
 * is done, revives a dead unit, walks to the quest map and talks to the quest person when there is
 * no quest or the quest is on its last step, or otherwise passes control to handleCommand, which
 * acts by quest number and step. handleCommand works through the inherited goTo, pickUp and fight,
 * Registry talk and menu calls, and the Dispatcher, and it calls ServerLoader7.releaseA after each
 * menu or item action. Separately, pollServer is a static retry loop that fetches a line-based
 * reply, fills ListStore, addresses and the GameMidlet server arrays, and starts the login screen.
 * The static flags running, responseOk and handshakeSent are shared between pollServer rounds.
 */
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Quest automation chosen by unit.questNumber and then unit.quest.step. It stops once the quest
 * number reaches 9.
 */
public class BaseScreen extends BlockPacker {
    /**
     * pollServer loops while this is true, and within this class it is only cleared after a server
     * list has been parsed and applied.
     */
    public static boolean running;
    /**
     * Each round sets this to false, then sets it from whether the first reply line, once trimmed,
     * equals "1".
     */
    public static boolean responseOk;
    /**
     * Cleared and refilled from the comma-separated address line on every successful reply, so it
     * only ever holds the latest round's entries.
     */
    public static StringList addresses = new StringList();
    /**
     * Once true, later rounds skip the timed logo. It is never reset in this class.
     */
    public static boolean handshakeSent;

    /** The value the auto last passed on; -1 once it has asked for a quest. */
    static int LAST_VALUE = -1;

    public BaseScreen() {
        super.start();
    }

    /**
     * Quest number 9 or above counts as done. update then logs and clears StringUtil.activeTask
     * instead of acting.
     */
    public boolean isDone(final Unit unit) {
        // Quest numbers 0 through 8 are handled by handleCommand. 9 returns true, and so does any
        // higher number such as 12.
        return unit.questNumber >= 9;
    }

    /**
     * Steps not listed under a quest do nothing, and ServerLoader7's waiter A stays held. value is read only in
     * quest 7 step 1 and in quest 8 past step 0.
     */
    public void handleCommand(final Unit unit, int value, final byte index1) {
        // A quest number outside 0 to 8 falls to default and does nothing. Within a case, steps
        // are tested in order, and the first match acts and breaks.
        switch (unit.questNumber) {
            case 0: {
                // index1 indexes Registry.menus directly, so a negative byte or one past the
                // array's end throws ArrayIndexOutOfBoundsException.
                final MenuFrame frame = Registry.menus[index1];
                // This takes the first row whose first cell matches the label. If no row matches,
                // nothing is set and waiter A is not released. Every row needs at least one
                // cell.
                for (int rowCount = frame.rows.length, row = 0; row < rowCount; ++row) {
                    if (frame.rows[row][0].equals("N\u00f3i chuy\u1ec7n")) {
                        // The matching row number is passed to talk. For example, if the label is
                        // in row 2, the call is talk(index1, 2, 0).
                        Registry.talk(index1, row, 0);
                        ServerLoader7.releaseA();
                        break;
                    }
                }
                break;
            }
            case 1:
                // Step 0 opens the conversation with talk before choosing entry 1. Steps 1 to 4
                // only choose an entry, for example entry 2 on step 3.
                if (unit.quest.step == 0) {
                    Registry.talk(index1, 0, 0);
                    Dispatcher.getInstance().chooseMenuEntry(index1, 1, -1);
                    ServerLoader7.releaseA();
                    break;
                }
                if (unit.quest.step == 1) {
                    Dispatcher.getInstance().chooseMenuEntry(index1, 0, -1);
                    ServerLoader7.releaseA();
                    break;
                }
                if (unit.quest.step == 2) {
                    Dispatcher.getInstance().chooseMenuEntry(index1, 1, -1);
                    ServerLoader7.releaseA();
                    break;
                }
                if (unit.quest.step == 3) {
                    Dispatcher.getInstance().chooseMenuEntry(index1, 2, -1);
                    ServerLoader7.releaseA();
                    break;
                }
                if (unit.quest.step == 4) {
                    Dispatcher.getInstance().chooseMenuEntry(index1, 0, -1);
                    ServerLoader7.releaseA();
                    break;
                }
                break;
            case 2:
                if (unit.quest.step == 0) {
                    // The first non-null worn slot whose template id is 194 is used, and the scan
                    // stops there. If none matches, nothing is used, but waiter A is still
                    // released.
                    for (int i = 0; i < unit.worn.length; ++i) {
                        final Route definition;
                        if ((definition = unit.worn[i]) != null && definition.template.id == 194) {
                            Dispatcher.getInstance().useItem(definition.id);
                            break;
                        }
                    }
                    ServerLoader7.releaseA();
                    break;
                }
                // Map-bound steps like this one call goTo, pickUp and fight only, and never call
                // releaseA.
                if (unit.quest.step == 1) {
                    // This is a two-call pattern. If the map is not yet the target,
                    // goTo moves there. A later call, once the map matches, picks up items
                    // and sends the pending action.
                    if (MapState.map == 22) {
                        pickUp(-1);
                        fight(0, 1);
                        break;
                    }
                    goTo(22, -1, -1, -1);
                    break;
                }
                break;
            case 3:
                if (unit.quest.step == 0) {
                    // A fixed 2000 ms pause comes first. talk here uses the fixed menu 4 and not
                    // index1.
                    NetHelper.sleepQuietly(2000L);
                    Registry.talk(4, 0, 0);
                    Dispatcher.getInstance().buy(9, 0, 3);
                    ServerLoader7.releaseA();
                    break;
                }
                if (unit.quest.step == 1) {
                    // Same scan as quest 2 step 0, but for template id 23.
                    for (int i = 0; i < unit.worn.length; ++i) {
                        final Route definition2;
                        if ((definition2 = unit.worn[i]) != null && definition2.template.id == 23) {
                            Dispatcher.getInstance().useItem(definition2.id);
                            break;
                        }
                    }
                    ServerLoader7.releaseA();
                    break;
                }
                if (unit.quest.step == 2) {
                    // Steps 2 and 3 share map 23 and differ only in the first fight argument, 1
                    // against 2.
                    if (MapState.map == 23) {
                        pickUp(-1);
                        fight(1, 1);
                        break;
                    }
                    goTo(23, -1, -1, -1);
                    break;
                } else if (unit.quest.step == 3) {
                    if (MapState.map == 23) {
                        pickUp(-1);
                        fight(2, 1);
                        break;
                    }
                    goTo(23, -1, -1, -1);
                    break;
                } else {
                    break;
                }
            case 4:
                if (unit.quest.step == 0) {
                    if (MapState.map == 21) {
                        pickUp(-1);
                        // fight(-1, 1) is the same call used in step 0 of quests 6, 7 and 8.
                        fight(-1, 1);
                        break;
                    }
                    goTo(21, -1, -1, -1);
                    break;
                } else if (unit.quest.step == 1) {
                    if (MapState.map == 21) {
                        // Steps 1 and 2 here, and step 1 of quest 5, pass an item code to
                        // pickUp. Every other branch passes -1.
                        pickUp(209);
                        fight(3, 1);
                        break;
                    }
                    goTo(21, -1, -1, -1);
                    break;
                } else if (unit.quest.step == 2) {
                    // Unlike steps 0 and 1, this step targets map 23, not map 21.
                    if (MapState.map == 23) {
                        pickUp(210);
                        fight(4, 1);
                        break;
                    }
                    goTo(23, -1, -1, -1);
                    break;
                } else {
                    break;
                }
            case 5:
                if (unit.quest.step == 0) {
                    if (MapState.map == 20) {
                        pickUp(-1);
                        fight(3, 1);
                        break;
                    }
                    goTo(20, -1, -1, -1);
                    break;
                } else if (unit.quest.step == 1) {
                    if (MapState.map == 20) {
                        pickUp(211);
                        fight(54, 1);
                        break;
                    }
                    goTo(20, -1, -1, -1);
                    break;
                } else {
                    break;
                }
            case 6:
                if (unit.quest.step == 0) {
                    if (MapState.map == 26) {
                        pickUp(-1);
                        fight(-1, 1);
                        break;
                    }
                    goTo(26, -1, -1, -1);
                    break;
                } else if (unit.quest.step == 1) {
                    // These steps call goTo with -2 and skip the map check. A 500 ms pause
                    // follows each one.
                    goTo(2, -2, -1, -1);
                    NetHelper.sleepQuietly(500L);
                    break;
                } else if (unit.quest.step == 2) {
                    goTo(71, -2, -1, -1);
                    NetHelper.sleepQuietly(500L);
                    break;
                } else if (unit.quest.step == 3) {
                    goTo(26, -2, -1, -1);
                    NetHelper.sleepQuietly(500L);
                    break;
                } else {
                    break;
                }
            case 7:
                if (unit.quest.step == 0) {
                    if (MapState.map == 71) {
                        pickUp(-1);
                        fight(-1, 1);
                        break;
                    }
                    goTo(71, -1, -1, -1);
                    break;
                } else if (unit.quest.step == 1) {
                    // value is the quest map passed in by update. goTo with -2 is called and then
                    // talk and the menu choice follow in the same call, with no MapState.map check
                    // in between.
                    goTo(value, -2, -1, -1);
                    Registry.talk(index1, 0, 0);
                    Dispatcher.getInstance().chooseMenuEntry(index1, 1, -1);
                    ServerLoader7.releaseA();
                    break;
                } else if (unit.quest.step == 2) {
                    // Steps 2 to 15 only choose an entry. Steps 6 and 11 also call talk first.
                    Dispatcher.getInstance().chooseMenuEntry(index1, 0, -1);
                    ServerLoader7.releaseA();
                    break;
                } else if (unit.quest.step == 3) {
                    Dispatcher.getInstance().chooseMenuEntry(index1, 1, -1);
                    ServerLoader7.releaseA();
                    break;
                } else if (unit.quest.step == 4) {
                    Dispatcher.getInstance().chooseMenuEntry(index1, 1, -1);
                    ServerLoader7.releaseA();
                    break;
                } else if (unit.quest.step == 5) {
                    Dispatcher.getInstance().chooseMenuEntry(index1, 2, -1);
                    ServerLoader7.releaseA();
                    break;
                } else if (unit.quest.step == 6) {
                    Registry.talk(index1, 0, 0);
                    Dispatcher.getInstance().chooseMenuEntry(index1, 2, -1);
                    ServerLoader7.releaseA();
                    break;
                } else if (unit.quest.step == 7) {
                    Dispatcher.getInstance().chooseMenuEntry(index1, 0, -1);
                    ServerLoader7.releaseA();
                    break;
                } else if (unit.quest.step == 8) {
                    Dispatcher.getInstance().chooseMenuEntry(index1, 2, -1);
                    ServerLoader7.releaseA();
                    break;
                } else if (unit.quest.step == 9) {
                    Dispatcher.getInstance().chooseMenuEntry(index1, 2, -1);
                    ServerLoader7.releaseA();
                    break;
                } else if (unit.quest.step == 10) {
                    Dispatcher.getInstance().chooseMenuEntry(index1, 1, -1);
                    ServerLoader7.releaseA();
                    break;
                } else if (unit.quest.step == 11) {
                    Registry.talk(index1, 0, 0);
                    Dispatcher.getInstance().chooseMenuEntry(index1, 0, -1);
                    ServerLoader7.releaseA();
                    break;
                } else if (unit.quest.step == 12) {
                    Dispatcher.getInstance().chooseMenuEntry(index1, 1, -1);
                    ServerLoader7.releaseA();
                    break;
                } else if (unit.quest.step == 13) {
                    Dispatcher.getInstance().chooseMenuEntry(index1, 2, -1);
                    ServerLoader7.releaseA();
                    break;
                } else if (unit.quest.step == 14) {
                    Dispatcher.getInstance().chooseMenuEntry(index1, 2, -1);
                    ServerLoader7.releaseA();
                    break;
                } else if (unit.quest.step == 15) {
                    Dispatcher.getInstance().chooseMenuEntry(index1, 1, -1);
                    ServerLoader7.releaseA();
                    break;
                } else {
                    break;
                }
            case 8:
                if (unit.quest.step == 0) {
                    if (MapState.map == 26) {
                        pickUp(-1);
                        fight(-1, 1);
                        break;
                    }
                    goTo(26, -1, -1, -1);
                    break;
                } else {
                    // Every quest 8 step other than 0 lands here. The order is goTo with value,
                    // then removePerson, then the same label search as quest 0. The menu lookup
                    // still uses index1 after removePerson has run.
                    goTo(value, -2, -1, -1);
                    Registry.removePerson(index1);
                    final MenuFrame frame = Registry.menus[index1];
                    for (int rowCount = frame.rows.length, row = 0; row < rowCount; ++row) {
                        if (frame.rows[row][0].equals("N\u00f3i chuy\u1ec7n")) {
                            Registry.talk(index1, row, 0);
                            ServerLoader7.releaseA();
                            // The 1000 ms pause happens only after a match. With no match, there
                            // is neither a pause nor a release.
                            NetHelper.sleepQuietly(1000L);
                            break;
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Each call does at most one action: finish, revive, go to the quest map, talk there, or run
     * one handleCommand step.
     */
    @Override
    protected void update() {
        // Order matters. The done check comes first, then isDead, then the null or last-step
        // quest. handleCommand only runs for a quest that is present and not yet on its final
        // step.
        final Unit unit = Unit.getCurrent();
        if (this.isDone(unit)) {
            StringUtil.log("Xong!");
            // Because isDone is checked first on every call, a unit at quest 9 or above never
            // reaches getQuestMap.
            StringUtil.activeTask = null;
        } else {
            // The quest map is used as a map for goTo, and the quest person as a menu frame
            // index. The same two values become value and index1 in handleCommand.
            final byte index = Registry.getQuestMap();
            final byte index2 = Registry.getQuestPerson();
            // A dead unit is revived with false, and no quest action happens in the same call.
            if (BlockPacker.isDead(unit)) {
                BlockPacker.revive(false);
            } else if (unit.quest == null) {
                // When the unit is off the quest map, two calls are needed: this one issues goTo
                // with -2, and a later one, once the map matches, talks and chooses entry 0.
                if (MapState.map != index) {
                    this.goTo(index, -2, -1, -1);
                } else {
                    Registry.talk(index2, 0, 0);
                    Dispatcher.getInstance().chooseMenuEntry(index2, 0, -1);
                    ServerLoader7.releaseA();
                    // Resetting to -1 after asking for a quest matches the field's stated meaning.
                    LAST_VALUE = -1;
                }
            } else if (unit.quest.step >= unit.quest.steps.length - 1) {
                // This body is the same as the null-quest branch: move, or talk and choose entry
                // 0.
                if (MapState.map != index) {
                    this.goTo(index, -2, -1, -1);
                } else {
                    Registry.talk(index2, 0, 0);
                    Dispatcher.getInstance().chooseMenuEntry(index2, 0, -1);
                    ServerLoader7.releaseA();
                    LAST_VALUE = -1;
                }
            } else {
                this.handleCommand(unit, index, index2);
            }
        }
    }

    @Override
    public String toString() {
        // Fixed text that does not change with quest state.
        return "Auto NV 10";
    }

    /**
     * This keeps polling until a successful load clears running. Each round sleeps 3120 ms
     * and then opens a new connection.
     */
    public static void pollServer() {
        // The host and port are fixed, and each round opens a fresh connection to them.
        final String host = "203.0.113.10";
        final int port = 8080;
        // Any failure leaves running true, so the loop sleeps and tries again. Only a fully
        // applied server list ends it from inside this method.
        while (BaseScreen.running) {
            try {
                if (!BaseScreen.handshakeSent) {
                    // Until handshakeSent is set, every round shows the timed logo before
                    // sleeping.
                    GameScreen.showTimedLogo();
                }
                // The sleep comes before every connection, including the first. An
                // InterruptedException drops to the empty outer catch, and the loop continues
                // while running is true.
                Thread.sleep(3120L);
                try {
                    // Errors while opening, reading, or parsing the count are caught by the middle
                    // catch, which prints them and shows a connection error.
                    final SocketClient socket = NetHelper.openConnection(host, port);
                    // Because this is set to false just before the check below, the handshake line
                    // is written on every round.
                    BaseScreen.responseOk = false;
                    try {
                        final OutputStream out = socket.getOutputStream();
                        final InputStream in = socket.getInputStream();
                        // The protocol name is written only while autoEnabled is false. Setting
                        // handshakeSent stops the timed logo on later rounds.
                        if (!BaseScreen.responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            BaseScreen.handshakeSent = true;
                        }
                        // Success needs exactly "1" after trimming. For example, " 1 " passes and
                        // "01" fails.
                        BaseScreen.responseOk = NetHelper.readLine(in).trim().equals("1");
                        if (!BaseScreen.responseOk) {
                            // On failure, the next line is read as the reason and shown, and the
                            // loop then goes round again.
                            final String reason = NetHelper.readLine(in);
                            GameScreen.showError(reason);
                        } else {
                            final String info = NetHelper.readLine(in);
                            // The read order must match what the server sends: info, a count,
                            // that many lines, last, the server list, and then the address list.
                            // A count that is not an integer falls to the outer connection error.
                            final int itemCount = Integer.parseInt(NetHelper.readLine(in));
                            final StringBuffer lines = new StringBuffer();
                            for (int j = 0; j < itemCount; ++j) {
                                // Each line gets a trailing newline. With a count of 2 and lines a
                                // and b, the stored text is "a\nb\n". A count of 0 or less leaves
                                // it empty.
                                lines.append(NetHelper.readLine(in)).append("\n");
                            }
                            final String last = NetHelper.readLine(in);
                            // Three elements are appended on each successful round, to the lists
                            // cleared first.
                            ListStore.entries.removeAllElements();
                            BaseScreen.addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(lines.toString());
                            ListStore.entries.addElement(last);
                            // These two lines are read after ListStore has been refilled, so a
                            // failure here leaves the new three entries in place.
                            final String serverList = NetHelper.readLine(in);
                            final String addressLine = NetHelper.readLine(in);
                            final String[] addressParts = NetHelper.split(addressLine, ",");
                            for (int i = 0; i < addressParts.length; ++i) {
                                // Nicknames are appended to the static list cleared above.
                                BaseScreen.addresses.addElement(addressParts[i].trim());
                            }
                            // This is cleared before the server list is parsed, so it stays null
                            // even if parsing fails.
                            GameScreen.pendingScreen = null;
                            try {
                                // each entry is "name:address:port:flags"
                                final String[] servers = NetHelper.split(serverList, ",");
                                // The arrays are replaced before parsing starts, so a failure
                                // partway leaves them partly filled.
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];
                                for (int i2 = 0; i2 < servers.length; ++i2) {
                                    final String[] parts = NetHelper.split(servers[i2].trim(), ":");
                                    GameMidlet.serverNames[i2] = parts[0];
                                    GameMidlet.serverHosts[i2] = parts[1];
                                    GameMidlet.serverPorts[i2] = Short.parseShort(parts[2]);
                                    GameMidlet.serverFlags[i2] = Byte.parseByte(parts[3]);
                                    // Ids are just positions, 0 to n-1, in list order.
                                    GameMidlet.serverIds[i2] = i2;
                                }
                                // These calls run only after every entry has parsed, and running
                                // is cleared last, so the loop ends only after the login screen
                                // has been started.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                BaseScreen.running = false;
                            } catch (Exception windows) {
                                // A parse failure shows a server-list error but leaves running
                                // true, so the whole exchange repeats on the next round.
                                GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
                            }
                        }
                    } finally {
                        // The socket is closed whether the exchange succeeded or threw, and any
                        // error from close is ignored.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                } catch (Exception windows2) {
                    // running is not changed here, so after the error is shown the loop sleeps and
                    // reconnects.
                    windows2.printStackTrace();
                    GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
                }
            } catch (Exception ex2) {
            }
        }
    }
}
