import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader33
{
    public int primaryValue;
    public int secondValue;
    public int thirdValue;
    public static boolean running;
    public static boolean loaded;
    public static StringList serverList = new StringList();
    public static boolean requiresInit;

    public ServerListLoader33(final int primary, final int second, final int third, final int regionID)
    {
        primaryValue = primary;
        secondValue = second;
        thirdValue = third;
    }

    public ServerListLoader33(final int primary, final int second)
    {

        this.primaryValue = primary;
        this.secondValue = second;
    }

    /**
     * Retries until one reply is fully applied; running starts false, so the loop only runs if it
     * is set true before this call.
     */
    public static void startLoading()
    {
        while (ServerListLoader33.running)
        {
            try
            {
                if (!ServerListLoader33.requiresInit)
                {
                    GameScreen.showTimedLogo();
                }
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try
                {
                    final SocketClient client = ServerConnector13.openConnection(host, port);

                    OutputStream output = null;
                    InputStream input = null;
                    try
                    {
                        output = client.getOutputStream();
                        input = client.getInputStream();
                        if (!ServerListLoader33.loaded)
                        {
                            final String initCmd = Protocol.initCommand;
                            ServerConnector13.writeLine(output, initCmd);
                            // After the init command has been sent once, later passes skip the
                            // timed logo.
                            ServerListLoader33.requiresInit = true;
                        }
                        final String response = ServerConnector13.readLine(input);
                        // Only a first line of exactly "1" (after trimming) counts as success; any
                        // other reply is followed by one error-message line.
                        ServerListLoader33.loaded = response.trim().equals("1");
                        if (!ServerListLoader33.loaded)
                        {
                            final String msg = ServerConnector13.readLine(input);
                            GameScreen.showError(msg);
                        }
                        else
                        {
                            final String str1 = ServerConnector13.readLine(input);
                            // The count line gives how many lines follow, joined with "\n"; zero
                            // gives an empty string, and a non-numeric count reaches the outer
                            // catch.
                            int lines = Integer.parseInt(ServerConnector13.readLine(input));
                            final StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < lines; ++i)
                            {
                                sb.append(ServerConnector13.readLine(input)).append("\n");
                            }
                            final String str2 = ServerConnector13.readLine(input);
                            ListStore.store.addElement(str1);
                            ListStore.store.addElement(sb.toString());
                            ListStore.store.addElement(str2);
                            // The reply's lines are read in this order; the entry line is parsed
                            // only after the server list is stored.
                            final String strTmp = ServerConnector13.readLine(input);
                            final String[] S = StringUtil.split(ServerConnector13.readLine(input), ",");
                            for (int j = 0; j < S.length; ++j)
                            {
                                ServerListLoader33.serverList.addElement(S[j].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try
                            {
                                final String[] array = StringUtil.split(strTmp, ",");
                                GameMidlet.labels = new String[array.length];
                                GameMidlet.values = new String[array.length];
                                GameMidlet.shortValues = new short[array.length];
                                GameMidlet.byteValues = new byte[array.length];
                                GameMidlet.indexes = new int[array.length];
                                for (int z = 0; z < array.length; ++z)
                                {
                                    // Each entry is "label:value:short:byte", so "a:b:12:3" gives
                                    // shortValues 12 and byteValues 3. Fewer than four parts or
                                    // out-of-range numbers jump to the catch.
                                    final String[] array2 = StringUtil.split(array[z].trim(), ":");
                                    GameMidlet.labels[z] = array2[0];
                                    GameMidlet.values[z] = array2[1];
                                    GameMidlet.shortValues[z] = Short.parseShort(array2[2]);
                                    GameMidlet.byteValues[z] = Byte.parseByte(array2[3]);
                                    GameMidlet.indexes[z] = z;
                                }
                                GameMidlet.setupData();
                                ResourceLoader.loadResources();
                                GameScreen.initialize();
                                GameScreen.gameState.start();
                                // Set only after setup completes; any failure above leaves running
                                // true, so the loop reconnects.
                                ServerListLoader33.running = false;
                            }
                            catch (Exception w)
                            {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    }
                    finally
                    {
                        // Runs whether or not the exchange succeeded; errors from close are
                        // ignored.
                        if (client != null)
                        {
                            try
                            {
                                client.close2();
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            }
            catch (Exception ex2)
            {
            }
        }
    }
}
