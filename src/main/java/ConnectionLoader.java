/*
 * Keeps static lists of live effects, walked back to front by runAll to tick or paint each one,
 * and runs a blocking loop that fetches the server list before the game starts. Each pass of the
 * loop waits, connects, sends the handshake and reads a status line. A good reply fills
 * ListStore.entries, the address list and the GameMidlet server arrays, then starts loading and
 * the login screen. Any failure shows an error and leaves running set, so the loop tries again.
 */
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static state shared by the loop; running must be true before runConnectionLoop runs, and only
 * a complete load clears it.
 */
public abstract class ConnectionLoader
{

    public static StringList items = new StringList();
    public static StringList configSent = new StringList();
    public static StringList initialized2 = new StringList();
    public static StringList enabled = new StringList();
    public static boolean running;
    public static boolean responseOk;
    /**
     * Filled from the comma-separated address line of a good reply, with each part trimmed; it is
     * emptied and refilled on every good reply.
     */
    public static StringList addresses = new StringList();
    public static boolean handshakeSent;

    /** The live effects: those painted over the map, and those painted above them. */
    public static StringList mapEffects = new StringList();
    public static StringList topEffects = new StringList();

    /** Every live effect of the list ticks (g null) or paints; one may remove itself meanwhile. */
    public static void runAll(StringList live, ScaledGraphics g) {
        for (int i = live.size() - 1; i >= 0; i--) {
            // Walking backwards keeps lower indexes valid when an effect removes itself; the clamp
            // covers a list that shrank by more. For example, with size 4, if the effect at i=3
            // drops two entries, the size is 2 and the next i=2 reads index 1.
            ConnectionLoader effect = (ConnectionLoader) live.elementAt(Math.min(i, live.size() - 1));
            if (g == null)
                effect.update();
            else
                effect.paint(g);
        }
    }

    public ConnectionLoader()
    {
    }

    public static void runConnectionLoop()
    {
        while(running) 
        {
            try
            {
                // handshakeSent turns true once a handshake is written, so the logo shows only
                // until the first handshake.
                if(!handshakeSent)
                    GameScreen.showTimedLogo();
                // The 3120 ms wait comes before every attempt, the first one included.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try
                {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    responseOk = false;
                    try
                    {
                        OutputStream os = socket.getOutputStream();
                        InputStream is = socket.getInputStream();
                        // Each new connection starts with the handshake.
                        if(!responseOk)
                        {
                            NetHelper.writeLine(os, Protocol.handshake);
                            handshakeSent = true;
                        }
                        // The reply is read line by line in a fixed order: a status line, then on
                        // failure one message line. On success it is info, a line count, that many
                        // lines, one more line, the server table and the address list.
                        responseOk = NetHelper.readLine(is).trim().equals("1");
                        if(!responseOk)
                        {
                            GameScreen.showError(NetHelper.readLine(is));
                        } else
                        {
                            String info = NetHelper.readLine(is);
                            int lineCount = Integer.parseInt(NetHelper.readLine(is));
                            StringBuffer sb = new StringBuffer();
                            for(int x = 0; x < lineCount; x++)
                                sb.append(NetHelper.readLine(is)).append("\n");

                            String last = NetHelper.readLine(is);
                            // The entries are replaced by exactly three elements in this order:
                            // info, the counted lines joined with a trailing newline each, and the
                            // last line.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(sb.toString());
                            ListStore.entries.addElement(last);
                            String serverTable = NetHelper.readLine(is);
                            String addressParts[] = NetHelper.split(NetHelper.readLine(is), ",");
                            for(int j = 0; j < addressParts.length; j++)
                                addresses.addElement(addressParts[j].trim());

                            GameScreen.pendingScreen = null;
                            try
                            {
                                // each entry is name:address:port:kind
                                String servers[] = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];
                                for(int j = 0; j < servers.length; j++)
                                {
                                    // Too few fields, or a port or flag outside short or byte
                                    // range, throws into the catch below, so running stays true.
                                    String fields[] = NetHelper.split(servers[j].trim(), ":");
                                    GameMidlet.serverNames[j] = fields[0];
                                    GameMidlet.serverHosts[j] = fields[1];
                                    GameMidlet.serverPorts[j] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[j] = Byte.parseByte(fields[3]);
                                    GameMidlet.serverIds[j] = j;
                                }

                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // running is cleared only after applying the list, loading,
                                // initializing and starting the login screen have all returned.
                                running = false;
                            }
                            catch(Exception e)
                            {
                                GameScreen.showError("L\u1ED7i load danh s\u00E1ch server");
                            }
                        }
                    }
                    finally
                    {
                        // The socket is closed on every path, and an error from close is ignored.
                        if(socket != null)
                            try
                            {
                                socket.close();
                            }
                            catch(Exception exception) { }
                    }
                }
                catch(Exception e)
                {
                    // Open and read failures land here. Because running is still true, the loop
                    // retries after the next wait.
                    e.printStackTrace();
                    GameScreen.showError("Kh\u00f4ng th\u1EC3 k\u1EBFt n\u1ED1i t\u1EDBi server");
                }
            }
            catch(Exception ex)
            {
                // An exception from the wait or the logo just moves on to the next pass.
                continue;
            }
        }
    }

    /**
     * runAll calls this when it is given no graphics, and calls paint otherwise.
     */
    public abstract void update();

    public abstract void paint(ScaledGraphics scaledgraphics);
}
