/*
 * Wraps a byte buffer for writing or reading typed values, and holds a static routine that keeps
 * fetching a server list over a socket. An instance built with a kind alone exposes a
 * DataOutputStream whose bytes toBytes returns. An instance built with a kind and data exposes a
 * DataInputStream over that data. loadServerList loops while the static running flag is true, and
 * on a full reply fills ListStore.entries, the shared addresses list and the GameMidlet server
 * arrays before clearing running so the loop ends.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader31 {
    /**
     * Set by the two non-empty constructors and only stored here.
     */
    public byte kind;
    private ByteArrayOutputStream outBuffer;
    private DataOutputStream dataOut;
    private ByteArrayInputStream inBuffer;
    private DataInputStream dataIn;
    /**
     * loadServerList returns as soon as this is false, so it must be true before the call; it is
     * cleared only after a complete, successful load.
     */
    public static boolean running;
    /**
     * Set from the first reply line: true only when that line trims to "1".
     */
    public static boolean responseOk;
    public static StringList addresses;

    public static boolean handshakeSent;

    /**
     * Leaves both sides unset, so both getters return null.
     */
    public ServerListLoader31() {
        outBuffer = null;
        dataOut = null;
        inBuffer = null;
        dataIn = null;
    }

    /**
     * Write side only: dataIn stays null, so close closes just dataOut.
     */
    public ServerListLoader31(byte kind) {
        this.outBuffer = null;
        this.dataOut = null;
        this.inBuffer = null;
        this.dataIn = null;
        this.kind = kind;
        this.outBuffer = new ByteArrayOutputStream();
        this.dataOut = new DataOutputStream(this.outBuffer);
    }

    /**
     * Read side only: dataOut and outBuffer stay null, so toBytes is usable only on an instance
     * built with a kind alone.
     */
    public ServerListLoader31(byte kind, byte[] data) {
        this.outBuffer = null;
        this.dataOut = null;
        this.inBuffer = null;
        this.dataIn = null;
        this.kind = kind;
        this.inBuffer = new ByteArrayInputStream(data);
        this.dataIn = new DataInputStream(this.inBuffer);
        StringUtil.init(kind, data);
    }

    public final byte[] toBytes() {
        return this.outBuffer.toByteArray();
    }

    public final DataInputStream getDataIn() {
        return this.dataIn;
    }

    public final DataOutputStream getDataOut() {
        return this.dataOut;
    }

    /**
     * Closes whichever streams exist; an IOException is ignored and skips any close still pending.
     */
    public final void close() {
        try {
            if(this.dataIn != null) {
                this.dataIn.close();
            }

            if(this.dataOut == null) {
                return;
            }

            this.dataOut.close();
        } catch (IOException e) {
            return;
        }
    }



    static {
        // One list shared by all callers; loadServerList empties it before each refill.
        addresses = new StringList();
    }

    // Retries every few seconds until the server list has been loaded.
    public static void loadServerList() {
        while(true) {
            if(!running) {
                return;
            }

            try {
                if(!handshakeSent) {
                    GameScreen.showTimedLogo();
                }

                // The wait comes before every attempt, including the first, so attempts after a
                // failure or a rejected reply are at least 3.12 seconds apart.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;

                try {
                    SocketClient client = NetHelper.openConnection(host, port);
                    responseOk = false;

                    try {
                        OutputStream out = client.getOutputStream();
                        InputStream in = client.getInputStream();
                        // The handshake is sent only while responseOk is false. handshakeSent
                        // stops the timed logo from showing on later passes.
                        if(!responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            handshakeSent = true;
                        }

                        // A null line here throws on trim and is handled by the outer catch that
                        // shows the connection error.
                        responseOk = NetHelper.readLine(in).trim().equals("1");
                        if (!responseOk) {
                            GameScreen.showError(NetHelper.readLine(in));
                            // The finally block runs first, closing the socket, before the next
                            // pass.
                            continue;
                        }
                        String title = NetHelper.readLine(in);
                        // A non-numeric count throws NumberFormatException, handled by the same
                        // outer catch.
                        int lineCount = Integer.parseInt(NetHelper.readLine(in));
                        StringBuffer text = new StringBuffer();
                        for (int i = 0; i < lineCount; ++i) {
                            text.append(NetHelper.readLine(in)).append("\n");
                        }
                        String footer = NetHelper.readLine(in);
                        // These are cleared first, so a retry after a failure at 157 does not
                        // append these three values, or the addresses entries, a second time.
                        ListStore.entries.removeAllElements();
                        addresses.removeAllElements();
                        ListStore.entries.addElement(title);
                        ListStore.entries.addElement(text.toString());
                        ListStore.entries.addElement(footer);

                        String serverSpec = NetHelper.readLine(in);
                        // The following line is a comma list; each item is trimmed before it is
                        // added.
                        String[] parts = NetHelper.split(NetHelper.readLine(in), ",");
                        for (int i = 0; i < parts.length; ++i) {
                            addresses.addElement(parts[i].trim());
                        }
                        GameScreen.pendingScreen = null;
                        try {
                            String[] entries = NetHelper.split(serverSpec, ",");
                            GameMidlet.serverNames = new String[entries.length];
                            GameMidlet.serverHosts = new String[entries.length];
                            GameMidlet.serverPorts = new short[entries.length];
                            GameMidlet.serverFlags = new byte[entries.length];
                            GameMidlet.serverIds = new int[entries.length];
                            int i = 0;
                            while(i < entries.length) {
                                // Each entry has the form name:host:port:flags;
                                // "A:h:5000:1,B:g:5001:0" gives names [A,B], ports [5000,5001] and
                                // flags [1,0].
                                String[] fields = NetHelper.split(entries[i].trim(), ":");
                                GameMidlet.serverNames[i] = fields[0];
                                GameMidlet.serverHosts[i] = fields[1];
                                // A port above 32767 or a missing field throws, shows the list
                                // error and leaves running true, so the loop retries.
                                GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                                // The index is evaluated before i++, so each id equals its own
                                // index: 0, 1, and so on.
                                GameMidlet.serverIds[i] = i++;
                            }

                            GameMidlet.applyServerList();
                            ResourceLoader.load();
                            GameScreen.initialize();
                            GameScreen.loginScreen.start();
                            // Clearing running makes the check at the top of the loop return.
                            running = false;
                        } catch (Exception e) {
                            GameScreen.showError("Lỗi load danh sách server");
                        }
                    } finally {
                        if(client != null) {
                            try {
                                client.close();
                            } catch (Exception e) {
                                ;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e) {
                // Exceptions that reach here, such as an interrupted sleep, are ignored, and the
                // loop tries again.
                ;
            }
        }
    }
}
