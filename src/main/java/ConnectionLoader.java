import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static state shared by the loop; listLoaded must be true before runConnectionLoop runs, and only
 * a complete load clears it.
 */
public abstract class ConnectionLoader
{

    public static StringList items = new StringList();
    public static StringList configSent = new StringList();
    public static StringList initialized2 = new StringList();
    public static StringList enabled = new StringList();
    public static boolean listLoaded;
    public static boolean itemHeights;
    public static StringList bossStartTime = new StringList();
    public static boolean lastDispatchTime;
    public ConnectionLoader()
    {
    }

    /**
     * Tries every 3120 ms until a full load succeeds; each failure shows a message and the loop
     * starts again.
     */
    public static void runConnectionLoop()
    {
        while(listLoaded) 
        {
            try
            {
                // lastDispatchTime turns true once a handshake is written, so the logo shows only
                // until the first handshake.
                if(!lastDispatchTime)
                    GameScreen.showTimedLogo();
                Thread.sleep(3120L);
                String server = "203.0.113.10";
                int port = 8080;
                try
                {
                    SocketClient socketConnection = ServerConnector13.openConnection(server, port);
                    Object result = null;
                    try
                    {
                        OutputStream os = socketConnection.getOutputStream();
                        InputStream is = socketConnection.getInputStream();
                        // After a "1" status has been read, later attempts send no handshake.
                        if(!itemHeights)
                        {
                            ServerConnector13.writeLine(os, Protocol.handshake);
                            lastDispatchTime = true;
                        }
                        // The status must be exactly "1" after trimming; otherwise the next line
                        // is error text to show.
                        itemHeights = ServerConnector13.readLine(is).trim().equals("1");
                        if(!itemHeights)
                        {
                            GameScreen.showError(ServerConnector13.readLine(is));
                        } else
                        {
                            String loadedrmspath = ServerConnector13.readLine(is);
                            // A count N is followed by N lines, joined with "\n". A non-numeric
                            // count throws and is reported as a connection failure.
                            int sizeFiles = Integer.parseInt(ServerConnector13.readLine(is));
                            StringBuffer sb = new StringBuffer();
                            for(int x = 0; x < sizeFiles; x++)
                                sb.append(ServerConnector13.readLine(is)).append("\n");

                            String ver = ServerConnector13.readLine(is);
                            // Three records are appended in this order: path, joined body,
                            // version.
                            ListStore.records.addElement(loadedrmspath);
                            ListStore.records.addElement(sb.toString());
                            ListStore.records.addElement(ver);
                            String h = ServerConnector13.readLine(is);
                            String enabled[] = StringUtil.split(ServerConnector13.readLine(is), ",");
                            for(int j = 0; j < enabled.length; j++)
                                bossStartTime.addElement(enabled[j].trim());

                            GameScreen.pendingScreen = null;
                            try
                            {
                                // each entry is name:address:port:kind
                                String hostPairs[] = StringUtil.split(h, ",");
                                GameMidlet.hostNames = new String[hostPairs.length];
                                GameMidlet.hostAddresses = new String[hostPairs.length];
                                GameMidlet.hostPorts = new short[hostPairs.length];
                                GameMidlet.hostKinds = new byte[hostPairs.length];
                                GameMidlet.hostIndexes = new int[hostPairs.length];
                                for(int j = 0; j < hostPairs.length; j++)
                                {
                                    String host[] = StringUtil.split(hostPairs[j].trim(), ":");
                                    GameMidlet.hostNames[j] = host[0];
                                    GameMidlet.hostAddresses[j] = host[1];
                                    // Ports must fit a short, so 5000 parses but 40000 throws,
                                    // which shows the server-list error and retries. Kinds must
                                    // fit a byte.
                                    GameMidlet.hostPorts[j] = Short.parseShort(host[2]);
                                    GameMidlet.hostKinds[j] = Byte.parseByte(host[3]);
                                    GameMidlet.hostIndexes[j] = j;
                                }

                                GameMidlet.loadHosts();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.gameState.start();
                                // This is the only way out of the loop.
                                listLoaded = false;
                            }
                            catch(Exception e)
                            {
                                GameScreen.showError("L\u1ED7i load danh s\u00E1ch server");
                            }
                        }
                    }
                    finally
                    {
                        if(socketConnection != null)
                            try
                            {
                                socketConnection.close2();
                            }
                            catch(Exception exception) { }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    GameScreen.showError("Kh\u00f4ng th\u1EC3 k\u1EBFt n\u1ED1i t\u1EDBi server");
                }
            }
            catch(Exception ex)
            {
                // Exceptions outside the connection attempt, such as an interrupted sleep, just
                // start the next pass.
                continue;
            }
        }
    }

    public abstract void onDisconnected();

    public abstract void onCommand(ScaledGraphics scaledgraphics);
}
