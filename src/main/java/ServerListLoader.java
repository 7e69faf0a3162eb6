import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader
{
    public String serverText = "";
    public int serverCount;
    public int entryTotal;
    public int lineIndex;
    public int tokenIndex;
    public int nodeCount;
    public int typeCode;
    public int portValue;
    public int slotIndex;
    public String hostName = "";
    public String sessionReady = "";
    public String pendingLine = "";
    public String userName = "";
    public int loadOnce;
    public int debugFlag;
    public Route[] serverEntries;
    public static boolean loopRunning = false;
    public static boolean connected = false;
    public static StringList itemQueue = new StringList();
    public static boolean initDone = false;

    public ServerListLoader()
    {
        new StringList();
    }

    /**
     * Builds pendingLine from raw text with one "code,type,amount,extra" record per line. Each
     * record becomes a colour-prefixed display line ending in "\n". pendingLine is cleared first,
     * so a call replaces the previous result rather than adding to it.
     */
    public final void parseServerList(String raw)
    {
        String[] lines = NetHelper.split(raw, "\n");
        pendingLine = "";
        try
        {
            for (int i = 0; i < lines.length; ++i)
            {
                String line = lines[i].trim();
                // Blank and whitespace-only lines are skipped and add nothing to pendingLine.
                if (line.equals("")) continue;
                try
                {
                    // A record with fewer than four fields or a non-numeric type throws here or
                    // below. The inner catch then drops just that line and parsing goes on with
                    // the next one.
                    String[] parts = NetHelper.split(line, ",");
                    String code = parts[0];
                    int type = Integer.parseInt(parts[1]);
                    // The type picks the prefix and the label. Types 1, 3 and 4 all get "c1",
                    // types 2 and 5 get "c2", and type 0 gets "c0". Any other type keeps the bare
                    // code with no prefix or suffix, so the record is still appended as the raw
                    // first field.
                    if (type == 0)
                    {
                        code = new StringBuffer()
                                .append("c0").append(code).toString();
                        // For type 0 and type 4 the label follows the code with no space in
                        // between. The other types put a space first.
                        code = new StringBuffer()
                                .append(code)
                                .append(ButtonLabels.labels[1])
                                .append(" ")
                                .append(NetHelper.formatThousands(parts[2]))
                                .append(" ")
                                .append(ButtonLabels.labels[0])
                                .append(" ").append(parts[3]).toString();
                    }
                    else if (type == 1)
                    {
                        code = new StringBuffer()
                                .append("c1").append(code).toString();
                        code = new StringBuffer()
                                .append(code)
                                .append(" ")
                                .append(ButtonLabels.labels[2])
                                .append(" ")
                                .append(NetHelper.formatThousands(parts[2]))
                                .append(" ")
                                .append(ButtonLabels.labels[0])
                                .append(" ").append(parts[3]).toString();
                    }
                    else if (type == 2)
                    {
                        code = new StringBuffer()
                                .append("c2").append(code).toString();
                        code = new StringBuffer()
                                .append(code)
                                .append(" ")
                                .append(ButtonLabels.labels[3])
                                .append(" ")
                                .append(NetHelper.formatThousands(parts[2]))
                                .append(" ")
                                .append(ButtonLabels.labels[0])
                                .append(" ").append(parts[3]).toString();
                    }
                    else if (type == 3)
                    {
                        code = new StringBuffer()
                                .append("c1").append(code).toString();
                        code = new StringBuffer()
                                .append(code)
                                .append(" ")
                                .append(ButtonLabels.labels[4])
                                .append(" ")
                                .append(NetHelper.formatThousands(parts[2]))
                                .append(" ")
                                .append(ButtonLabels.labels[0])
                                .append(" ").append(parts[3]).toString();
                    }
                    else if (type == 4)
                    {
                        code = new StringBuffer()
                                .append("c1").append(code).toString();
                        code = new StringBuffer()
                                .append(code)
                                .append(ButtonLabels.labels[5])
                                .append(" ")
                                .append(NetHelper.formatThousands(parts[2]))
                                .append(" ")
                                .append(ButtonLabels.labels[0])
                                .append(" ").append(parts[3]).toString();
                    }
                    else if (type == 5)
                    {
                        code = new StringBuffer()
                                .append("c2").append(code).toString();
                        code = new StringBuffer()
                                .append(code)
                                .append(" ")
                                .append(ButtonLabels.labels[6])
                                .append(" ")
                                .append(NetHelper.formatThousands(parts[2]))
                                .append(" ")
                                .append(ButtonLabels.labels[0])
                                .append(" ").append(parts[3]).toString();
                    }
                    // Records are joined in input order, one per line. Skipped records leave no
                    // empty line behind.
                    pendingLine = new StringBuffer()
                            .append(pendingLine)
                            .append(code).append("\n").toString();
                }
                catch (Exception e)
                {
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Retries the login until a full load succeeds. Only that success clears loopRunning; every
     * failure falls through to another attempt after the delay.
     */
    public static void runConnectLoop()
    {
        while (loopRunning)
        {
            try
            {
                if (!initDone)
                {
                    // initDone becomes true only once a handshake has been written, so the logo
                    // shows on every attempt until then.
                    GameScreen.showTimedLogo();
                }
                // This wait runs before every attempt, including the first one.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try
                {
                    SocketClient conn = NetHelper.openConnection(host, port);
                    Object response = null;
                    try
                    {
                        OutputStream os = conn.getOutputStream();
                        InputStream is = conn.getInputStream();
                        // connected keeps its value across attempts. After one successful login, a
                        // retry skips the handshake and goes straight to reading the reply.
                        if (!connected)
                        {
                            NetHelper.writeLine(os, Protocol.handshake);
                            initDone = true;
                        }
                        String loginResp = NetHelper.readLine(is);
                        // Only a reply of exactly "1" after trimming counts as logged in. Any
                        // other reply is followed by one line of error text.
                        connected = loginResp.trim().equals("1");
                        if (!connected)
                        {
                            loginResp = NetHelper.readLine(is);
                            GameScreen.showError(loginResp);
                        }
                        else
                        {
                            // The reads below must match the server's order: name, side count,
                            // that many side lines, rank, skill line, item line. Reading one line
                            // too few or too many shifts every later field.
                            String playerName = NetHelper.readLine(is);
                            int sideCount = Integer.parseInt(
                                    NetHelper.readLine(is));
                            StringBuffer sides = new StringBuffer();
                            for (int i = 0; i < sideCount; ++i)
                            {
                                String line = NetHelper.readLine(is);
                                sides.append(line).append("\n");
                            }
                            String rank = NetHelper.readLine(is);
                            ListStore.entries.addElement(playerName);
                            ListStore.entries.addElement(sides.toString());
                            ListStore.entries.addElement(rank);
                            // The skill line is read before the item line but parsed only after
                            // the items have been queued.
                            String skillLine = NetHelper.readLine(is);
                            String[] tokens = StringUtil
                                    .split(NetHelper.readLine(is), ",");
                            for (int j = 0; j < tokens.length; ++j)
                            {
                                itemQueue.addElement(tokens[j].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try
                            {
                                // each entry is "key:value:short:byte"
                                String[] entries = StringUtil
                                        .split(skillLine, ",");
                                // All five arrays are resized to the entry count, so index k
                                // refers to the same entry in each of them.
                                GameMidlet.serverNames = new String[entries.length];
                                GameMidlet.serverHosts = new String[entries.length];
                                GameMidlet.serverPorts = new short[entries.length];
                                GameMidlet.serverFlags = new byte[entries.length];
                                GameMidlet.serverIds = new int[entries.length];
                                for (int k = 0; k < entries.length; ++k)
                                {
                                    String[] parts = StringUtil
                                            .split(entries[k].trim(), ":");
                                    GameMidlet.serverNames[k] = parts[0];
                                    GameMidlet.serverHosts[k] = parts[1];
                                    // A value outside the short or byte range, or a missing field,
                                    // throws. The catch below reports it, and the loop keeps
                                    // running.
                                    GameMidlet.serverPorts[k] = Short.parseShort(
                                            parts[2]);
                                    GameMidlet.serverFlags[k] = Byte.parseByte(parts[3]);
                                    // ints holds each entry's own position, for example 0, 1 and 2
                                    // for three entries.
                                    GameMidlet.serverIds[k] = k;
                                }
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.gameState.start();
                                // Set only after the loaders and the game state have started
                                // without an exception.
                                loopRunning = false;
                            }
                            catch (Exception e)
                            {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    }
                    finally
                    {
                        if (conn != null) try
                        {
                            conn.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any I/O or parse failure outside the skill block is reported as a connection
                    // error, and the attempt is retried.
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            }
            catch (Exception e)
            {
            }
        }
    }
}
