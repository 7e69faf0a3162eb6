/*
 * Fetches a server list and news text over a socket, retrying in a loop until one attempt fully
 * succeeds. startLoading runs while the static running flag is true. Each pass waits, connects,
 * writes the handshake and reads a line-based reply. On success it fills ListStore.entries, the
 * static addresses list and the GameMidlet server arrays, then starts the login screen and clears
 * running. The two constructors only store plain int values.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader33
{
    public int primaryValue;
    public int secondValue;
    public int thirdValue;
    /**
     * Loop guard for startLoading; it is false by default, so a caller must set it to true before
     * calling, and it is cleared only after a fully successful load.
     */
    public static boolean running;
    /**
     * Holds whether the last reply's first line was "1"; it is reset to false on each new
     * connection.
     */
    public static boolean responseOk;
    public static StringList addresses = new StringList();
    /**
     * Becomes true once the first handshake line is written, after which the timed logo is no
     * longer shown.
     */
    public static boolean handshakeSent;

    /**
     * Stores the first three arguments; regionID is not kept.
     */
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
     * Blocks the calling thread until a load succeeds, since failures only show an error and fall
     * through to another pass.
     */
    public static void startLoading()
    {
        while (ServerListLoader33.running)
        {
            try
            {
                if (!ServerListLoader33.handshakeSent)
                {
                    GameScreen.showTimedLogo();
                }
                // The pause comes before every attempt, including the first, so each retry is
                // spaced 3120 ms apart.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try
                {
                    final SocketClient client = NetHelper.openConnection(host, port);
                    ServerListLoader33.responseOk = false;

                    OutputStream output = null;
                    InputStream input = null;
                    try
                    {
                        output = client.getOutputStream();
                        input = client.getInputStream();
                        // responseOk was just set to false, so this branch runs on every
                        // connection.
                        if (!ServerListLoader33.responseOk)
                        {
                            final String initCmd = Protocol.handshake;
                            NetHelper.writeLine(output, initCmd);
                            ServerListLoader33.handshakeSent = true;
                        }
                        final String response = NetHelper.readLine(input);
                        // Only an exact "1" after trimming counts as success; any other first line
                        // means the next line is an error message.
                        ServerListLoader33.responseOk = response.trim().equals("1");
                        if (!ServerListLoader33.responseOk)
                        {
                            final String msg = NetHelper.readLine(input);
                            GameScreen.showError(msg);
                        }
                        else
                        {
                            // On success the reply continues with an info line, a line count n, n
                            // text lines, and one more line.
                            final String info = NetHelper.readLine(input);
                            int lines = Integer.parseInt(NetHelper.readLine(input));
                            final StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < lines; ++i)
                            {
                                sb.append(NetHelper.readLine(input)).append("\n");
                            }
                            final String last = NetHelper.readLine(input);
                            // Both lists are cleared only once the text block has been read, so
                            // entries then holds exactly info, the joined text and the last line
                            // at indexes 0 to 2.
                            ListStore.entries.removeAllElements();
                            ServerListLoader33.addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(sb.toString());
                            ListStore.entries.addElement(last);
                            final String serverTable = NetHelper.readLine(input);
                            // The next line is a comma-separated address list whose parts are
                            // stored trimmed.
                            final String[] addressParts = NetHelper.split(NetHelper.readLine(input), ",");
                            for (int j = 0; j < addressParts.length; ++j)
                            {
                                ServerListLoader33.addresses.addElement(addressParts[j].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try
                            {
                                // Each comma-separated entry is name:host:port:flag, for example
                                // "A:h1:1234:0,B:h2:80:1" gives ports {1234, 80}, flags {0, 1} and
                                // ids {0, 1}.
                                final String[] servers = NetHelper.split(serverTable, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];
                                for (int z = 0; z < servers.length; ++z)
                                {
                                    final String[] fields = NetHelper.split(servers[z].trim(), ":");
                                    GameMidlet.serverNames[z] = fields[0];
                                    GameMidlet.serverHosts[z] = fields[1];
                                    // A port above 32767, a flag outside -128 to 127, or fewer
                                    // than four fields throws here, and the catch below handles
                                    // it.
                                    GameMidlet.serverPorts[z] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[z] = Byte.parseByte(fields[3]);
                                    GameMidlet.serverIds[z] = z;
                                }
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // Reached only if every setup call above returned normally, which
                                // ends the retry loop.
                                ServerListLoader33.running = false;
                            }
                            catch (Exception w)
                            {
                                // running stays true, so the whole load is retried, and
                                // ListStore.entries and addresses keep the values set above.
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    }
                    finally
                    {
                        if (client != null)
                        {
                            try
                            {
                                client.close();
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any connection or read failure, such as an unparsable line count, ends up
                    // here, and the loop then tries again.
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
