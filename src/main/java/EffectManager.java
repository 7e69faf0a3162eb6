/*
 * Runs animated map effects and loads their frame data and images from the server when first
 * needed. spawn adds an instance to ConnectionLoader.mapEffects. On each tick, update finds the
 * shared frame data and image layer for the effect ID, requests anything missing through
 * Dispatcher, and advances the frame only once both are present; paint then draws that frame's
 * parts. cacheSprite and cacheScript store the server's replies in two static tables, and
 * purgeSprites and purgeScripts remove entries by age. serverLoop separately polls for a server
 * list until it gets a positive status, then fills the server arrays and starts the login screen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class EffectManager extends ConnectionLoader {
    /**
     * serverLoop repeats while this is true and clears it itself once the server list is applied
     * and the login screen is started.
     */
    public static boolean running;
    public static boolean responseOk;
    /**
     * Cleared and refilled from the comma-separated address line on each successful reply, with
     * each entry trimmed.
     */
    public static StringList addresses = new StringList();
    public static boolean handshakeSent;
    /**
     * Number of passes through the sequence when there is no end time. For example, 2 plays twice:
     * after the first pass it drops to 1 and the animation restarts, and after the second it drops
     * to 0 and the effect is removed. A value of 0 still plays once, because it drops to -1 before
     * the check.
     */
    private byte repeatCount = 0;
    /**
     * Absolute deadline in milliseconds, or -1 for none. When set, it takes priority over
     * repeatCount.
     */
    private long endTime = 0L;
    private boolean repeatForever;
    /**
     * One slot per effect ID, shared by every running instance, so IDs must be 0 to 19. Any other
     * ID throws inside update, where the exception is caught and logged. The two tables
     * below are keyed by the ID as a decimal string.
     */
    private static ServerListLoader15[] effects = new ServerListLoader15[20];
    private static Hashtable effLayers = new Hashtable();
    private SyncServerListLoader layer;

    private short effectID;
    /**
     * Index into the sequence, not into frames directly; the sequence entry picks the frame.
     */
    private int currentFrame;
    private int facing;
    private int drawingX;
    private int drawingY;

    /**
     * Values are either parsed frame data or a placeholder whose null sequence means a reply is
     * still awaited.
     */
    private static Hashtable effSprites = new Hashtable();

    private ServerListLoader15 currentEffect() {
        return effects[this.effectID];
    }

    /**
     * time is in seconds and a positive value overrides count. A negative count loops until
     * removed. pos becomes facing for paint.
     */
    public static void spawn(short effectID, int x, int y, byte count, short time, int pos) {
        EffectManager eff = new EffectManager();

        eff.effectID = effectID;
        eff.drawingX = x;
        eff.drawingY = y;
        eff.repeatCount = count;

        eff.repeatForever = eff.repeatCount < 0;

        if (time > 0) {
            // For example, 5 gives now + 5000 ms. The short-times-int product stays within int,
            // since 32767 * 1000 is about 32.8 million.
            eff.endTime = System.currentTimeMillis() + time * 1000;
        } else {
            eff.endTime = -1;
        }

        eff.facing = pos;
        ConnectionLoader.mapEffects.addElement(eff);
    }

    public final void paint(ScaledGraphics g) {
        if (this.layer != null && this.layer.image != null && this.currentEffect().sequence != null) {
            // Each frame draws one part per entry in offsetX, and partIds picks the region of the
            // shared image for each entry.
            EffectFrame frame = this.currentEffect().frames[this.currentEffect().sequence[this.currentFrame]];

            for (int i = 0; i < frame.offsetX.length; i++) {
                ImagePart part = this.currentEffect().parts[frame.partIds[i]];
                // A positive facing draws the parts as stored. Otherwise the frame is mirrored:
                // offsets are subtracted from drawingX so parts extend to the left, with transform
                // 2 and anchor 24 instead of 0 and 20.
                if (this.facing > 0) {
                    g.drawRegion(this.layer.image, part.x, part.y, part.width, part.height, 0,
                            this.drawingX + frame.offsetX[i], this.drawingY + frame.offsetY[i] - 1, 20);
                } else {
                    g.drawRegion(this.layer.image, part.x, part.y, part.width, part.height, 2,
                            this.drawingX - frame.offsetX[i], this.drawingY + frame.offsetY[i] - 1, 24);
                }
            }
        }
    }

    public final void update() {
        try {
            // Re-read from effSprites on every tick because cacheSprite puts a new ServerListLoader15
            // object in the table. A slot that kept the old placeholder would never see the parsed
            // frames.
            effects[this.effectID] = (ServerListLoader15) effSprites.get(String.valueOf(this.effectID));
            if (effects[this.effectID] == null) {
                // The placeholder has no sequence, which marks frame data as requested but not yet
                // received. A new request goes out at most every 3 s until it arrives.
                effects[this.effectID] = new ServerListLoader15();
                effSprites.put(String.valueOf(this.effectID), effects[this.effectID]);
                // Yêu cầu server trả về resource có index này
                this.currentEffect().lastUpdate = System.currentTimeMillis();
                Dispatcher.getInstance().requestEffect((byte) 1, this.effectID);
            } else if (this.currentEffect().sequence == null && System.currentTimeMillis() - this.currentEffect().lastUpdate > 3000L) {
                this.currentEffect().lastUpdate = System.currentTimeMillis();
                // Yêu cầu load lại
                Dispatcher.getInstance().requestEffect((byte) 1, this.effectID);
            }
            // The image layer is only looked up after frame data has arrived. It is tried from the
            // local store under "effauto <id>" before being requested from the server with type 0,
            // and that request is retried every 6 s while the image stays null.
            if (this.currentEffect().sequence != null) {
                this.layer = (SyncServerListLoader) effLayers.get(String.valueOf(this.effectID));
                if (this.layer == null) {
                    this.layer = new SyncServerListLoader();
                    effLayers.put(String.valueOf(this.effectID), this.layer);
                    this.layer.image = MessageQueue.toImage(ResourceLoader
                            .load(new StringBuffer().append("effauto ").append(this.effectID).toString()));
                    if (this.layer.image == null) {
                        this.layer.requestedAt = System.currentTimeMillis();
                        Dispatcher.getInstance().requestEffect((byte) 0, this.effectID);
                    }
                } else if (this.layer.image == null
                        && System.currentTimeMillis() - this.layer.requestedAt > 6000L) {
                    this.layer.requestedAt = System.currentTimeMillis();
                    Dispatcher.getInstance().requestEffect((byte) 0, this.effectID);
                }
            }
            // Until both pieces are present the instance stays in mapEffects without advancing, so
            // it is never removed here while its data is missing.
            if (this.layer == null || this.layer.image == null || this.currentEffect().sequence == null) {
                return;
            }
            // The frame advances once per call, so playback speed follows the rate at which update
            // is called.
            this.currentFrame++;
            if (this.currentFrame >= this.currentEffect().sequence.length) {
                // The deadline is checked only at the end of a full pass, so an effect whose time
                // runs out mid-pass still finishes that pass.
                if (this.endTime != -1) {
                    if (this.endTime - System.currentTimeMillis() <= 0) {
                        ConnectionLoader.mapEffects.removeElement(this);
                    } else {
                        this.currentFrame = 0;
                    }
                } else if (!this.repeatForever) {
                    this.repeatCount--;
                    if (this.repeatCount <= 0) {
                        ConnectionLoader.mapEffects.removeElement(this);
                    } else {
                        this.currentFrame = 0;
                    }
                } else {
                    this.currentFrame = 0;
                }

            }
            // Refreshed only while the effect is animating. purgeScripts drops layers idle for
            // more than 60 s, after which the next update reloads the image from the store or the
            // server.
            this.layer.lastUsed = System.currentTimeMillis();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Err update effauto:").append(e.toString()).toString());
        }
    }

    public static void cacheSprite(short effIndex, byte[] data) {
        // Only replaces an entry that is gone or whose frames are not yet parsed. If parsing fails,
        // the entry is removed, so the next tick creates a fresh placeholder and requests the data again.
        ServerListLoader15 cached = (ServerListLoader15) effSprites.get(String.valueOf(effIndex));
        if (cached == null || cached.sequence == null) {
            ServerListLoader15 frames = new ServerListLoader15();
            frames = parseSprite(effIndex, data);
            // parseSprite returns null on any read or allocation failure.
            if (frames == null) {
                effSprites.remove(String.valueOf(effIndex));
            } else {
                effSprites.put(String.valueOf(effIndex), frames);
            }
        }
    }

    /**
     * Reads the server layout in this order. First a byte part count, then per part one skipped
     * byte and unsigned x, y, width and height bytes (5 bytes each). Next a short frame count,
     * then per frame a byte item count followed by items of short x offset, short y offset and
     * byte part ID (5 bytes each). Last a short sequence length followed by that many short frame
     * indexes. Truncated input or a negative count ends in the catch and returns null.
     */
    private static ServerListLoader15 parseSprite(short effIndex, byte[] data) {
        try {
            ServerListLoader15 seg = new ServerListLoader15();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Read as a signed byte, so at most 127 parts; a wire value above 127 becomes negative
            // and the array allocation throws.
            byte numEntries = dis.readByte();
            seg.parts = new ImagePart[numEntries];
            for (int i = 0; i < seg.parts.length; i++) {
                seg.parts[i] = new ImagePart();
                // skipped byte preceding each part's region
                dis.readByte();
                seg.parts[i].x = dis.readUnsignedByte();
                seg.parts[i].y = dis.readUnsignedByte();
                seg.parts[i].width = dis.readUnsignedByte();
                seg.parts[i].height = dis.readUnsignedByte();
            }
            short tags_length = dis.readShort();
            seg.frames = new EffectFrame[tags_length];
            for (int i = 0; i < seg.frames.length; i++) {
                seg.frames[i] = new EffectFrame();
                byte numPaintItems = dis.readByte();
                seg.frames[i].offsetX = new short[numPaintItems];
                seg.frames[i].offsetY = new short[numPaintItems];
                seg.frames[i].partIds = new byte[numPaintItems];
                for (int p = 0; p < numPaintItems; p++) {
                    seg.frames[i].offsetX[p] = dis.readShort();
                    seg.frames[i].offsetY[p] = dis.readShort();
                    // Signed part IDs index parts directly in paint, so they must lie below the
                    // part count.
                    seg.frames[i].partIds[p] = dis.readByte();
                }

            }
            short ports_length = dis.readShort();
            // A non-null sequence is what update and cacheSprite take to mean the frames are
            // parsed.
            seg.sequence = new short[ports_length];
            for (int i = 0; i < ports_length; i++) {
                seg.sequence[i] = dis.readShort();
            }
            return seg;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Stores the decoded image for an effect, creating the layer entry if no update has made one
     * yet. The raw bytes are saved to the local store under the same key update loads from, except
     * when GameMidlet.mode is 1.
     */
    public static void cacheScript(short effIndex, byte[] data) {
        SyncServerListLoader eff = (SyncServerListLoader) effLayers.get(String.valueOf(effIndex));
        if (eff == null) {
            eff = new SyncServerListLoader();
            effLayers.put(String.valueOf(effIndex), eff);
        }
        // If decoding yields null, the image stays null and update keeps re-requesting it.
        eff.image = MessageQueue.toImage(data);
        if (GameMidlet.mode != 1) {
            ResourceLoader.save(new StringBuffer().append("effauto ").append(effIndex).toString(), data);
        }
    }

    /**
     * Drops image layers whose lastUsed is more than 60 s old. Any exception silently ends the
     * pass, and the remaining entries wait for the next call.
     */
    public static void purgeScripts() {
        try {
            Enumeration keys = effLayers.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                SyncServerListLoader layer = (SyncServerListLoader) effLayers.get(key);
                if (System.currentTimeMillis() - layer.lastUsed > 60000L) {
                    effLayers.remove(key);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops frame entries, placeholders included, whose createdAt is more than 10 minutes old.
     * Running instances re-read this table every tick, so a dropped ID gets a new placeholder and
     * a new request.
     */
    public static void purgeSprites() {
        try {
            Enumeration keys = effSprites.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                ServerListLoader15 seg = (ServerListLoader15) effSprites.get(key);
                if (System.currentTimeMillis() - seg.createdAt > 600000L) {
                    effSprites.remove(key);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Blocking loop that runs on the calling thread. Each attempt opens a connection and reads,
     * line by line: status, info, line count, that many lines, a last line, the server table and
     * the address line.
     */
    public static void serverLoop() {
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // The wait comes before every attempt, including the first, so the first
                // connection starts at least 3.12 s after the call.
                Thread.sleep(3120);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    responseOk = false;
                    try {
                        OutputStream out = socket.getOutputStream();
                        InputStream in = socket.getInputStream();
                        // The handshake is sent on each new connection. After the first one is
                        // sent, the logo is no longer shown.
                        if (!responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            handshakeSent = true;
                        }

                        String status = NetHelper.readLine(in).trim();
                        // Only the exact text "1" after trimming counts as success. Otherwise the
                        // next line is shown as the error and the loop tries again.
                        responseOk = status.equals("1") ? true : false;
                        if (responseOk) {
                            String info = NetHelper.readLine(in);
                            int lineCount = Integer.parseInt(NetHelper.readLine(in));
                            StringBuffer text = new StringBuffer();
                            for (int i = 0; i < lineCount; i++) {
                                text.append(NetHelper.readLine(in)).append("\n");
                            }
                            String last = NetHelper.readLine(in);

                            // Appended in this order: info, lines, last.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(text.toString());
                            ListStore.entries.addElement(last);

                            String serverTable = NetHelper.readLine(in);
                            String addressLine = NetHelper.readLine(in);
                            String[] addressParts = NetHelper.split(addressLine, ",");
                            for (int j = 0; j < addressParts.length; j++) {
                                addresses.addElement(addressParts[j].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {
                                // Entries are name:host:port:flag separated by commas. For example
                                // "A:h:5000:1" gives name A, port 5000 and flag 1, and the entry's
                                // position becomes its ID. An entry with fewer than four fields or
                                // a non-numeric number throws, shows the error, and leaves running
                                // true, so the loop retries.
                                String[] servers = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];
                                for (int i = 0; i < servers.length; i++) {
                                    String line = servers[i].trim();
                                    String[] parts = NetHelper.split(line, ":");
                                    GameMidlet.serverNames[i] = parts[0];
                                    GameMidlet.serverHosts[i] = parts[1];
                                    GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
                                    GameMidlet.serverIds[i] = i;

                                }
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // The only place the loop is stopped, after the list is applied
                                // and the login screen is started.
                                running = false;
                            } catch (Exception e2) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        } else {
                            GameScreen.showError(NetHelper.readLine(in));
                        }
                    } finally {
                        // Runs whether or not the reply was parsed, so each attempt closes its own
                        // connection.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }

                } catch (Exception ex) {
                    // Connection failures and read or number-parsing errors in the reply land
                    // here. The error is shown and the loop continues after the next wait.
                    ex.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e3) {
            }
        }
    }

}
