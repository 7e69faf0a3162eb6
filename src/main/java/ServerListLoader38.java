/*
 * Fetches the game's server list over a socket and publishes it into shared static state; it also
 * wraps a Hashtable as a small per-instance cache. loadServerList loops while running is true,
 * with each pass sleeping, connecting, sending the handshake and reading a status line. On status
 * "1" it reads the text for ListStore, a server spec line and an address line. It then fills the
 * GameMidlet server arrays, starts the login screen and clears running. On any failure it shows a
 * message and keeps looping, so the caller must set running before the call.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public final class ServerListLoader38
{
    /**
     * Per-instance table; getCached and putCached read and write it directly.
     */
    public Hashtable cache;
    /**
     * Only a fully parsed server list sets this false; every failure path leaves it true, so
     * another attempt follows.
     */
    public static boolean running;
    /**
     * Reset to false for each connection, before the check below, so the handshake is written on
     * every attempt.
     */
    public static boolean responseOk;
    public static StringList addresses = new StringList();
    /**
     * Once set, the timed logo is no longer shown before later attempts.
     */
    public static boolean handshakeSent;

    public ServerListLoader38()
    {
        cache = new Hashtable();
    }    

    public final Object getCached(Object key)
    {
        return cache.get(key);
    }    

    /**
     * Compares the backing table with obj, so another ServerListLoader38 passed here compares
     * unequal.
     */
    public final boolean equals(Object obj)
    {
        return cache.equals(obj);
    }    

    public final void putCached(Object key, Object value)
    {
        cache.put(key, value);
    }    

    /**
     * Blocks the calling thread until a list loads or running is cleared elsewhere.
     */
    public static void loadServerList()
    {
        while(running) 
        {
            try
            {
                if(!handshakeSent)
                {
                    GameScreen.showTimedLogo();
                }
                // Each attempt, the first included, waits 3120 ms, which paces retries.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try
                {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    responseOk = false;
                    try
                    {
                        OutputStream out = socket.getOutputStream();
                        InputStream in = socket.getInputStream();
                        // The request is written on each new connection, also after a reply
                        // marked "1".
                        if(!responseOk)
                        {
                            NetHelper.writeLine(out, Protocol.handshake);
                            handshakeSent = true;
                        }
                        // Any status other than "1" after trimming takes the error path, where the
                        // next line is the message shown.
                        responseOk = NetHelper.readLine(in).trim().equals("1");
                        if(!responseOk)
                        {
                            String message = NetHelper.readLine(in);
                            GameScreen.showError(message);
                        } else
                        {
                            String header = NetHelper.readLine(in);
                            // A non-numeric count throws here; the outer handler catches it and
                            // shows the connection error.
                            int lineCount = Integer.parseInt(NetHelper.readLine(in));
                            StringBuffer stringbuffer = new StringBuffer();
                            for(int i = 0; i < lineCount; i++)
                            {
                                stringbuffer.append(NetHelper.readLine(in)).append("\n");
                            }

                            // ListStore gets exactly three entries: header, body and footer; for
                            // lineCount 2 with lines "a" and "b", the body is "a\nb\n".
                            String footer = NetHelper.readLine(in);
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(header);
                            ListStore.entries.addElement(stringbuffer.toString());
                            ListStore.entries.addElement(footer);
                            String serverSpec = NetHelper.readLine(in);
                            String addressLine = NetHelper.readLine(in);
                            String addressParts[] = NetHelper.split(addressLine, ",");
                            for(int i = 0; i < addressParts.length; i++)
                            {
                                // Names are cleared with the entries above, so they do not accumulate
                                // across attempts.
                                addresses.addElement(addressParts[i].trim());
                            }

                            GameScreen.pendingScreen = null;
                            try
                            {
                                // Each comma-separated entry has the form key:value:short:byte
                                String entries[] = NetHelper.split(serverSpec, ",");
                                // All five arrays share one length. For "A:h:80:1,B:g:81:0", ports
                                // become {80,81}, flags {1,0} and ids {0,1}.
                                GameMidlet.serverNames = new String[entries.length];
                                GameMidlet.serverHosts = new String[entries.length];
                                GameMidlet.serverPorts = new short[entries.length];
                                GameMidlet.serverFlags = new byte[entries.length];
                                GameMidlet.serverIds = new int[entries.length];
                                for(int i = 0; i < entries.length; i++)
                                {
                                    // An entry with fewer than four parts or an out-of-range
                                    // number throws, and the catch below shows an error while
                                    // running stays true.
                                    String parts[] = NetHelper.split(entries[i].trim(), ":");
                                    GameMidlet.serverNames[i] = parts[0];
                                    GameMidlet.serverHosts[i] = parts[1];
                                    GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
                                    GameMidlet.serverIds[i] = i;
                                }

                                // Runs once the arrays are filled; setting running false
                                // afterwards ends the loop after this pass.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                running = false;
                            }
                            catch(Exception parseError)
                            {
                                GameScreen.showError("L\u1ED7i load danh s\u00E1ch server");
                            }
                        }
                    }
                    finally
                    {
                        // Closes on success and failure alike; close errors are ignored.
                        if(socket != null)
                        {
                            try
                            {
                                socket.close();
                            }
                            catch(Exception closeError) { }
                        }
                    }
                }
                catch(Exception connectError)
                {
                    connectError.printStackTrace();
                    GameScreen.showError("Kh\u00F4ng th\u1EC3 k\u1EBFt n\u1ED1i t\u1EDBi server");
                }
            }
            catch(Exception exception) { }
        }
    }

}
