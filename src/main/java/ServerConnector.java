/*
 * Fetches the server list from a fixed host, retrying until one response parses. Each pass of
 * loadServerList waits, connects, sends the handshake and reads a status line. On success it reads
 * header, body and footer lines into ListStore.entries, then the address list, then the server
 * records. It fills GameMidlet's parallel server arrays and starts the login screen. The static
 * flags are shared state: running must be true before the call, and only a full success clears it.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerConnector 
{
    /**
     * Picks the loaders length from mode (8, 18, 10 or 2); any mode outside 0 to 3 leaves loaders
     * null.
     */
    public ServerConnector(int mode)
    {
        
        if(mode == 0)
            loaders = new ServerListLoader[8];
        if(mode == 1)
            loaders = new ServerListLoader[18];
        if(mode == 2)
            loaders = new ServerListLoader[10];
        if(mode == 3)
            loaders = new ServerListLoader[2];
    }

    public static boolean running;
    public static boolean responseOk;
    /**
     * Set after the first handshake write and never reset, so the timed logo shows only on
     * attempts before that.
     */
    public static boolean handshakeSent;
    public ServerListLoader loaders[];
    public static StringList addresses = new StringList();

    public static void loadServerList()
    {
        // Retries until the server list has been loaded
        while(ServerConnector.running) 
        {
            try {
                if(!ServerConnector.handshakeSent)
                    GameScreen.showTimedLogo();
                // Every attempt waits first, the first one included, so retries are at least 3.12
                // seconds apart.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try
                {
                    SocketClient client = NetHelper.openConnection(host, port);
                    ServerConnector.responseOk = false;
                    try
                    {
                        OutputStream out = client.getOutputStream();
                        InputStream in = client.getInputStream();
                        // The list request is written only while responseOk is false.
                        if(!ServerConnector.responseOk)
                        {
                            NetHelper.writeLine(out, Protocol.handshake);
                            ServerConnector.handshakeSent = true;
                        }
                        // The trimmed status must equal "1", so " 1 " passes. Any other value
                        // reads one more line as the error text, and the loop retries because
                        // running stays true.
                        ServerConnector.responseOk = NetHelper.readLine(in).trim().equals("1");
                        if(!ServerConnector.responseOk)
                        {
                            GameScreen.showError(NetHelper.readLine(in));
                        }
                        else
                        {
                            String header = NetHelper.readLine(in);
                            // A count that is not a number throws to the catch below, which shows
                            // the connect error, and the loop retries.
                            int lineCount = Integer.parseInt(NetHelper.readLine(in));
                            StringBuffer stringbuffer = new StringBuffer();
                            // Each body line gets a trailing newline; a count of 0 stores an empty
                            // string.
                            for(int k = 0; k < lineCount; k++)
                                stringbuffer.append(NetHelper.readLine(in)).append("\n");

                            String footer = NetHelper.readLine(in);
                            // Messages and items are appended before the server list is parsed, to
                            // lists cleared first, so a retry after a failed parse does not add them again.
                            ListStore.entries.removeAllElements();
                            ServerConnector.addresses.removeAllElements();
                            ListStore.entries.addElement(header);
                            ListStore.entries.addElement(stringbuffer.toString());
                            ListStore.entries.addElement(footer);
                            String serverData = NetHelper.readLine(in);
                            String addressParts[] = NetHelper.split(NetHelper.readLine(in), ",");
                            for(int l = 0; l < addressParts.length; l++)
                                ServerConnector.addresses.addElement(addressParts[l].trim());

                            GameScreen.pendingScreen = null;
                            try
                            {
                                String servers[] = NetHelper.split(serverData, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];
                                for(int l1 = 0; l1 < servers.length; l1++)
                                {
                                    String fields[] = NetHelper.split(servers[l1].trim(), ":");
                                    GameMidlet.serverNames[l1] = fields[0];
                                    GameMidlet.serverHosts[l1] = fields[1];
                                    GameMidlet.serverPorts[l1] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[l1] = Byte.parseByte(fields[3]);
                                    GameMidlet.serverIds[l1] = l1;
                                }

                                // Runs only after all arrays are filled, so a bad record stops the
                                // startup chain before any of it runs.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // Only this line ends the loop; a parse error leaves running true
                                // and the loop tries again.
                                ServerConnector.running = false;
                            }
                            catch(Exception exception1)
                            {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    }
                    finally
                    {
                        // The socket is closed on every path, whether parsing succeeded or failed.
                        if(client != null)
                            try
                            {
                                client.close();
                            }
                            catch(Exception exception) { }
                    }
                }
                catch(Exception exception1)
                {
                    exception1.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            }
            catch (Exception e) {
                // Other failures here, such as an interrupted sleep or an error in showTimedLogo,
                // are dropped without a message and the loop retries.
                continue;
            }
        }
    }
}
