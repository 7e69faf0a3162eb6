/*
 * Runs a trade-receiving task and a static loop that fetches the server list. While the unit is
 * alive and in the map and zone captured at construction, update answers an open trade by offering
 * an empty twelve-slot list, accepting it and then blocking until the trade closes. If the unit is
 * dead, update revives it, and if it is elsewhere, update sends it back. pollServer connects to a
 * fixed host every few seconds, and on a status of "1" it fills ListStore.entries, addresses and
 * the GameMidlet server arrays. It then loads resources and starts the login screen, which is the
 * only path that clears running.
 */
import java.io.InputStream;
import java.io.OutputStream;

public class ServerAutoReceiver extends BlockPacker {

    /**
     * pollServer loops only while this is true, so a caller must set it before calling; it is
     * cleared only after a server list has been fully parsed and applied.
     */
    public static boolean running;
    /**
     * Reset to false on each connection, so the handshake is always written; it becomes true when
     * the first reply line trims to "1".
     */
    public static boolean responseOk;
    public static StringList addresses;
    /**
     * Once true, the timed logo is no longer shown before each attempt; nothing here resets it.
     */
    public static boolean handshakeSent;

    static {
        addresses = new StringList();
    }

    /**
     * Captures the current map and zone; update keeps returning the unit to these.
     */
    ServerAutoReceiver() {
        super.start();
        workMap = MapState.map;
        workZone = MapState.zone;
    }

    protected void update() {
        if (BlockPacker.isDead(Unit.getCurrent())) {
            BlockPacker.revive(false);
        } else if (workMap == MapState.map && workZone == MapState.zone) {
            if (Registry.trading) {
                // The trade value is zeroed and a new twelve-element array, every slot null, is
                // offered; type 1 marks the first stage.
                Registry.getTrade().value = 0;
                Registry.tradeItems = new Route[12];
                Dispatcher.getInstance().offerTrade(0, Registry.tradeItems);
                Registry.getTrade().type = 1;
                // Wait for the control to acknowledge the first stage.
                while (Registry.getTrade().status != 1) {
                    NetHelper.sleepQuietly(100L);
                    if (!Registry.trading) {
                        return;
                    }
                }
                long acknowledgedAt = System.currentTimeMillis();
                // This waits 5000 ms after the acknowledgement before accepting, and aborts early
                // once the trade closes.
                while (System.currentTimeMillis() - acknowledgedAt < 5000L) {
                    NetHelper.sleepQuietly(100L);
                    if (!Registry.trading) {
                        return;
                    }
                }
                Dispatcher.getInstance().acceptTrade();
                // Type 2 marks that the trade was accepted.
                Registry.getTrade().type = 2;
                // This blocks the caller until the trade is closed elsewhere.
                while (Registry.trading) {
                    NetHelper.sleepQuietly(100L);
                }
            }
        } else {
            // Any mismatch with the captured map or zone sends the unit back there instead of
            // trading.
            goTo(workMap, workZone, -1, -1);
        }
    }

    public String toString() {
        return "Auto nhận đồ";
    }

    public static void pollServer() {
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // The delay comes before every attempt, including the first, so the first
                // connection starts about 3.12 seconds after the call.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    responseOk = false;
                    try {
                        OutputStream outStream = socket.getOutputStream();
                        InputStream inStream = socket.getInputStream();
                        String str = null;
                        if (!responseOk) {
                            String cmd = Protocol.handshake;
                            NetHelper.writeLine(outStream, cmd);
                            handshakeSent = true;
                        }
                        // The login command is sent and the status line read on every attempt.
                        responseOk = NetHelper.readLine(inStream).trim().equals("1");
                        // Any status other than "1" is followed by one more line, shown as the
                        // error text; running stays true, so the exchange is retried.
                        if (!responseOk) {
                            str = NetHelper.readLine(inStream);
                            GameScreen.showError(str);
                        } else {
                            String info = NetHelper.readLine(inStream);
                            // A non-numeric count throws, which is caught by the outer handler,
                            // shown as a connection error and retried.
                            int lineCount = Integer.parseInt(NetHelper.readLine(inStream));
                            int j = 0;
                            StringBuffer stringBuffer = new StringBuffer();
                            // Each line gets a trailing newline, so a count of 2 with lines "a"
                            // and "b" yields "a\nb\n".
                            while (j < lineCount) {
                                String strLine = NetHelper.readLine(inStream);
                                stringBuffer.append(strLine).append("\n");
                                j++;
                            }
                            String last = NetHelper.readLine(inStream);
                            // Both lists are cleared only after the whole block has been read,
                            // then refilled in order: info, joined lines, last line.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(stringBuffer.toString());
                            ListStore.entries.addElement(last);
                            // The server table line arrives before the address line but is parsed
                            // after it.
                            String serverTable = NetHelper.readLine(inStream);
                            String[] strArray3 = NetHelper.split(NetHelper.readLine(inStream), ",");
                            int k = 0;
                            while (k < strArray3.length) {
                                String trimmed = strArray3[k].trim();
                                addresses.addElement(trimmed);
                                k++;
                            }
                            GameScreen.pendingScreen = null;
                            try {
                                // Each entry has the form name:value:short:byte
                                String[] servers = NetHelper.split(serverTable, ",");


                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];

                                int idx = 0;
                                while (idx < servers.length) {
                                    // Each entry needs at least four parts. A shorter entry, or a
                                    // non-numeric third or fourth part, throws and is caught
                                    // below. That leaves running true, so the whole exchange is
                                    // retried.
                                    String[] parts = NetHelper.split(servers[idx].trim(), ":");


                                    GameMidlet.serverNames[idx] = parts[0];
                                    GameMidlet.serverHosts[idx] = parts[1];
                                    GameMidlet.serverPorts[idx] = Short.parseShort(parts[2]);


                                    GameMidlet.serverFlags[idx] = Byte.parseByte(parts[3]);


                                    // The post-increment stores the current index before advancing
                                    // it, so three entries get ids 0, 1 and 2.
                                    GameMidlet.serverIds[idx] = idx++;
                                }

                                // This is reached only when every entry has parsed.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                running = false;
                            } catch (Exception e) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        // The socket is closed whatever the outcome, and errors from close are
                        // ignored.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    // Failures to connect or read end up here; the loop goes on, and an
                    // interrupted sleep is swallowed by the outer catch.
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {
            }
        }
    }
}
