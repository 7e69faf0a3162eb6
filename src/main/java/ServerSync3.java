/*
 * Fetches a server list and login data from one fixed address, retrying in a loop while the static
 * running flag is set, so a caller must set running to true before calling pollServer or no
 * attempt is made. Each attempt sends a handshake and reads a status line. On success it fills
 * ListStore.entries, the shared addresses list and the GameMidlet server arrays, then loads
 * resources, starts the login screen and clears running. Instances only hold connection settings
 * and a state code chosen by type.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerSync3 {

	public int flags;
	public int port;
	public String host;
	public int timeout;
	public int retries;
	public boolean enabled;
	public int state;
	public static boolean running;
	public static boolean responseOk;
	public static StringList addresses;
	public static boolean handshakeSent;

	static {
		addresses = new StringList();
	}
	
	/**
	 * Types 0 to 6 each select a fixed state code; any other type leaves state at its default of
	 * 0.
	 */
	public ServerSync3(int type, int retries, int timeout, String host, int port, boolean enabled) {
		switch (type) {
			case 0:
				this.state = 647;
				break;
			case 1:
				this.state = 1182;
				break;
			case 2:
				this.state = 1181;
				break;
			case 3:
				this.state = 643;
				break;
			case 4:
				this.state = 645;
				break;
			case 5:
				this.state = 676;
				break;
			case 6:
				this.state = 1119;
				break;
		}
		this.retries = retries;
		this.timeout = timeout;
		this.host = host;
		this.port = port;
		this.enabled = enabled;
	}

	/**
	 * Every attempt sleeps 3120 ms before connecting, so even the first request is delayed. Only a
	 * fully parsed server table ends the loop; all other outcomes retry. An interrupted sleep
	 * falls to the outermost catch and is ignored.
	 */
	public static void pollServer() {
        while (running) {
            try {
                // The logo is shown only until the first handshake goes out, since handshakeSent
                // is never reset here.
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                Thread.sleep(3120L);
                String address = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient socket = NetHelper.openConnection(address, port);
                    // Because this sets responseOk to false just before the check below, the
                    // handshake is written on every connection.
                    responseOk = false;
                    try {
                        OutputStream out = socket.getOutputStream();
                        InputStream in = socket.getInputStream();
                        if (!responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            handshakeSent = true;
                        }
                        // The first line of each reply is the status. Because the handshake is
                        // sent only while responseOk is false, a rejected status makes the next
                        // attempt send it again.
                        responseOk = NetHelper.readLine(in).trim().equals("1");
                        if (!responseOk) {
                            GameScreen.showError(NetHelper.readLine(in));
                            // The finally block still closes the socket before the next attempt.
                            continue;
                        }
                        String info = NetHelper.readLine(in);
                        // A non-numeric count throws NumberFormatException, which the catch below
                        // the finally reports as a connection error before retrying.
                        int count = Integer.parseInt(NetHelper.readLine(in));
                        StringBuffer buffer = new StringBuffer();
                        for (int i = 0; i < count; ++i) {
                            buffer.append(NetHelper.readLine(in)).append("\n");
                        }
                        String last = NetHelper.readLine(in);
                        // Clearing first keeps exactly three entries: info, the joined body and
                        // last. For example, count 2 with lines a and b stores "a\nb\n" as the
                        // second entry.
                        ListStore.entries.removeAllElements();
                        addresses.removeAllElements();
                        ListStore.entries.addElement(info);
                        ListStore.entries.addElement(buffer.toString());
                        ListStore.entries.addElement(last);
                        // These reads must follow the server's line order: info, count, count body
                        // lines, last, server table, then the comma-separated addresses.
                        String serverTable = NetHelper.readLine(in);
                        // Addresses are stored before the server table is parsed, so they stay
                        // filled even if that parse fails.
                        String[] parts = NetHelper.split(NetHelper.readLine(in), ",");
                        for (int i = 0; i < parts.length; ++i) {
                            // Items are cleared and appended on every attempt that gets this far.
                            addresses.addElement(parts[i].trim());
                        }
                        GameScreen.pendingScreen = null;
                        try {
                            // Each entry has the form name:host:port:flag
                            String[] entries = NetHelper.split(serverTable, ",");
                            // The five arrays are parallel: index i describes the same server in
                            // each.
                            GameMidlet.serverNames = new String[entries.length];
                            GameMidlet.serverHosts = new String[entries.length];
                            GameMidlet.serverPorts = new short[entries.length];
                            GameMidlet.serverFlags = new byte[entries.length];
                            GameMidlet.serverIds = new int[entries.length];
                            int i = 0;
                            while (i < entries.length) {
                                // An entry with fewer than four fields, a port outside short range
                                // or a flag outside -128..127 throws and is caught below.
                                String[] fields = NetHelper.split(entries[i].trim(), ":");
                                GameMidlet.serverNames[i] = fields[0];
                                GameMidlet.serverHosts[i] = fields[1];
                                GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                                // The post-increment gives each server its own index as id, then
                                // advances; the first entry gets id 0.
                                GameMidlet.serverIds[i] = i++;
                            }
                            GameMidlet.applyServerList();
                            ResourceLoader.load();
                            GameScreen.initialize();
                            GameScreen.loginScreen.start();
                            // Clearing running ends the loop once the finally block has closed the
                            // socket.
                            running = false;
                        }
                        catch (Exception e) {
                            // running stays true, so the fetch is retried; the arrays may be left
                            // partly filled.
                            GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
                        }
                    }
                    finally {
                        // Errors from closing are ignored so they cannot mask the outcome of the
                        // attempt.
                        if (socket != null) {
                            try {
                                socket.close();
                            }
                            catch (Exception exception) {
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
                }
            }
            catch (Exception exception) { }
        }
    }

}
