import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader {

    public static boolean running;
    public static boolean items;
    public static StringList serverList = new StringList();
    public static boolean requestSent;

    public final void handlePacket(Packet packet) {
        try {
            // The first byte picks the sub-message. Any read failure is swallowed, so a short or
            // malformed packet is dropped without a trace.
            switch (packet.getDataIn().readByte()) {
                case 0:
                    try {
                        int uid = packet.getDataIn().readInt();
                        Unit unit = null;
                        // The current unit is checked first, and other units are looked up by id.
                        // If neither matches, the rest of the payload is left unread.
                        if (Unit.getCurrent().id == uid) {
                            unit = Unit.getCurrent();
                        } else {
                            unit = Registry.lookupUnit(uid);
                        }
                        if (unit != null) {
                            // There are always five route slots, and they replace any previous
                            // routes. The reads below must follow the wire order exactly.
                            unit.routes = new Route[5];
                            for (int i = 0; i < unit.routes.length; ++i) {
                                short rid = packet.getDataIn().readShort();
                                // A negative id marks an empty slot. Nothing more is read for that
                                // slot, so it stays null.
                                if (rid > -1) {
                                    unit.routes[i] = new Route();
                                    unit.routes[i].index = i;
                                    unit.routes[i].limit = 51;
                                    unit.routes[i].command = ServerCommandLoader.lookup(rid);
                                    unit.routes[i].priority = packet.getDataIn().readByte();
                                    unit.routes[i].timestamp = packet.getDataIn().readLong();
                                    unit.routes[i].kind = packet.getDataIn().readByte();
                                    // The count is a signed byte. A negative value adds no
                                    // entries.
                                    byte count = packet.getDataIn().readByte();
                                    unit.routes[i].entries = new StringList();
                                    for (int j = 0; j < count; ++j) {
                                        unit.routes[i].entries.addElement(new RouteEntry(packet.getDataIn().readUnsignedByte(), packet.getDataIn().readInt()));
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e) {}
                    break;
                case 1:
                    try {
                        int uid = packet.getDataIn().readInt();
                        Unit unit = null;
                        if (Unit.getCurrent().id == uid) {
                            unit = Unit.getCurrent();
                        } else {
                            unit = Registry.lookupUnit(uid);
                        }
                        if (unit != null) {
                            short monsterId = packet.getDataIn().readShort();
                            short mode = (short) packet.getDataIn().readByte();
                            // Only a positive id creates a candidate. Zero or a negative id clears
                            // it.
                            if (monsterId > 0) {
                                // The candidate is placed 40 units above the unit's current
                                // position.
                                unit.candidate = new Candidate((short) -1, false, false, false, false, false, monsterId, 1, 0, 0, 0, (short)unit.x, (short)(unit.y - 40), (byte)4, (byte)0, mode != 0, false);
                                unit.candidate.bossStartTime = 5;
                            } else {
                                unit.candidate = null;
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        short key = packet.getDataIn().readShort();
                        String label = packet.getDataIn().readUTF();
                        int secs = packet.getDataIn().readInt();
                        short index = packet.getDataIn().readShort();
                        byte flag = packet.getDataIn().readByte();
                        // A negative duration drops the message before any session is created or
                        // updated. Breaking here leaves the switch.
                        if (secs < 0) {
                            break;
                        }
                        final short skey = (short)key;
                        ServerSession ls = null;
                        // Sessions are matched by key, so a repeated key updates the existing
                        // entry instead of adding a duplicate.
                        for (int i = 0; i < Registry.sessions.size(); ++i) {
                            final ServerSession entry = (ServerSession) Registry.sessions.elementAt(i);
                            if (entry != null) {
                                if (entry.key == skey) {
                                    ls = entry;
                                    break;
                                }
                            }
                        }
                        if (ls == null) {
                            ls = new ServerSession((short)key, index, secs, label, (byte)flag);
                            Registry.sessions.addElement(ls);
                        }
                        if (ls != null) {
                            ls.label = label;
                            ls.index = index;
                            // Seconds become an absolute time in milliseconds: 90 gives now +
                            // 90000. The long literal keeps large values from overflowing int.
                            ls.expiresAt = System.currentTimeMillis() + secs * 1000L;
                            // Only -2 marks the session expired. Any other flag leaves the expired
                            // state as it was.
                            if (flag == -2) {
                                ls.expired = true;
                            }
                        }
                    }
                    catch (Exception ex) {}
                    break;
            }
        }
        catch (Exception ex2) {}
    }

    public static void fetchServerList() {
        // This retries until a full load succeeds. Every failure path leaves running true, so the
        // loop tries again.
        while (ServerListLoader.running) {
            try {
                if (!ServerListLoader.requestSent) {
                    // The timed logo is shown only until the first handshake has been sent.
                    GameScreen.showTimedLogo();
                }
                
                // Each attempt, including the first, waits about three seconds before connecting.
                Thread.sleep(3120L);
                
                final String host = "203.0.113.10";
                final int port = 8080;
                
                try {
                    final SocketClient conn = NetHelper.openConnection(host, port);
                    try {
                        final OutputStream out = conn.getOutputStream();
                        final InputStream in = conn.getInputStream();
                        // The handshake is written only while no successful reply has been seen.
                        if (!ServerListLoader.items) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            ServerListLoader.requestSent = true;
                        }
                        // A first line of "1" means success. Any other value is followed by an
                        // error line to show.
                        ServerListLoader.items = NetHelper.readLine(in).trim().equals("1");
                        if (!ServerListLoader.items) {
                            GameScreen.showError(NetHelper.readLine(in));
                        }
                        else {
                            final String hostList = NetHelper.readLine(in);
                            // This line gives the number of extra lines that follow, and they are
                            // joined with newlines. A non-numeric value fails the attempt.
                            final int extra = Integer.parseInt(NetHelper.readLine(in));
                            final StringBuffer sb = new StringBuffer();
                            for (int j = 0; j < extra; ++j) {
                                sb.append(NetHelper.readLine(in)).append("\n");
                            }
                            // The reads below depend on this fixed line order: host list, extra
                            // lines, one more line, port list, then data.
                            final String s2 = NetHelper.readLine(in);
                            ListStore.entries.addElement(hostList);
                            ListStore.entries.addElement(sb.toString());
                            ListStore.entries.addElement(s2);
                            final String portList = NetHelper.readLine(in);
                            final String data = NetHelper.readLine(in);
                            final String[] hostEntries = NetHelper.split(data, ",");
                            for (int o = 0; o < hostEntries.length; ++o) {
                                ServerListLoader.serverList.addElement(hostEntries[o].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {
                                final String[] hp = NetHelper.split(portList, ",");
                                GameMidlet.serverNames = new String[hp.length];
                                GameMidlet.serverHosts = new String[hp.length];
                                GameMidlet.serverPorts = new short[hp.length];
                                GameMidlet.serverFlags = new byte[hp.length];
                                GameMidlet.serverIds = new int[hp.length];
                                int k = 0;
                                // Each entry has the form name:host:port:flag
                                while (k < hp.length) {
                                    final String[] x = NetHelper.split(hp[k].trim(), ":");
                                    GameMidlet.serverNames[k] = x[0];
                                    GameMidlet.serverHosts[k] = x[1];
                                    // The port must fit a signed short, so values above 32767
                                    // throw and show the load error.
                                    GameMidlet.serverPorts[k] = Short.parseShort(x[2]);
                                    GameMidlet.serverFlags[k] = Byte.parseByte(x[3]);
                                    GameMidlet.serverIds[k] = k;
                                    ++k;
                                }
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.gameState.start();
                                // The loop ends only after the list is applied and the game has
                                // started.
                                ServerListLoader.running = false;
                            }
                            catch (Exception ex3) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    }
                    finally {
                        // The connection is closed on every path, and errors while closing are
                        // ignored.
                        if (conn != null) {
                            try {
                                conn.close();
                            }
                            catch (Exception ex) {}
                        }
                    }
                    
                }
                catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
                
            }
            catch (Exception ex2) {}
        }
    }
}
