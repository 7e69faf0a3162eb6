/*
 * Fetches the server list by polling a fixed host until a full, parseable reply arrives, then
 * fills GameMidlet's server arrays, ListStore.entries and addresses, and starts the login screen.
 * connectLoop runs only while running is true, so a caller must set it first. Each try waits 3120
 * ms, sends the handshake line and reads a status line; on "1" it reads a fixed sequence of
 * further lines. Separately, registerSkill and getSkill keep ServerLoader3 entries in a cache
 * keyed by short slot index.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader35 {

    /**
     * Shared by registerSkill and getSkill; both box the index as Short, so their keys match.
     */
    private static ServerListLoader38 skills = new ServerListLoader38();

    public static boolean running;

    public static boolean responseOk;

    public static StringList addresses = new StringList();

    /**
     * Set after the first handshake write; from then on the logo is no longer shown before each
     * try.
     */
    public static boolean handshakeSent;

    public static void registerSkill(ServerLoader3 entry) {
        // The key is the boxed slotIndex, so getSkill finds an entry only by the same short value.
        skills.putCached(new Short(entry.slotIndex), entry);
    }

    /**
     * Returns whatever the cache gives for an unregistered index, cast to ServerLoader3.
     */
    public static ServerLoader3 getSkill(short slotIndex) {
        return (ServerLoader3) skills.getCached(new Short(slotIndex));
    }

    public static void connectLoop() {
        while (running) {
            // Anything thrown outside the inner catch, such as an interrupted sleep, is swallowed
            // here and the loop goes round again.
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                Thread.sleep(3120L);

                String host = "203.0.113.10";
                int port = 8080;
                try {
                    SocketClient socket = NetHelper.openConnection(host,
                            port);
                    // Because responseOk is cleared just before the check at 45, the handshake
                    // line is written on every connection.
                    responseOk = false;
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        os = socket.getOutputStream();
                        is = socket.getInputStream();
                        if (!responseOk) {
                            NetHelper.writeLine(os, Protocol.handshake);
                            handshakeSent = true;
                        }
                        String result = NetHelper.readLine(is)
                                .trim();
                        // Only an exact "1" counts as success.
                        responseOk = result.equals("1");
                        if (!responseOk) {
                            String errorMessage = NetHelper.readLine(is);
                            GameScreen.showError(errorMessage);
                        } else {
                            // Đọc tiêu đề và các dòng nội dung
                            String info = NetHelper.readLine(is);
                            // A non-numeric count throws before the stored lists are cleared, so
                            // the old entries survive and the error at 119 is shown.
                            int lineCount = Integer.parseInt(NetHelper.readLine(is));
                            StringBuffer lines = new StringBuffer();
                            for (int i = 0; i < lineCount; i++) {
                                lines.append(NetHelper.readLine(is)).append("\n");
                            }
                            String last = NetHelper.readLine(is);
                            // Both lists are emptied only after the first four reply lines have
                            // been read.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(lines.toString());
                            ListStore.entries.addElement(last);
                            // Đọc danh sách server
                            String serverData = NetHelper.readLine(is);
                            // Each comma-separated address is trimmed; for example " a , b" gives
                            // "a" and "b".
                            String[] addressParts = NetHelper.split(NetHelper.readLine(is), ",");
                            for (int i = 0; i < addressParts.length; ++i) {
                                addresses.addElement(addressParts[i].trim());
                            }
                            GameScreen.pendingScreen = null;
                            try {
                                String[] serverEntries = NetHelper.split(
                                        serverData, ",");
                                GameMidlet.serverNames = new String[serverEntries.length];
                                GameMidlet.serverHosts = new String[serverEntries.length];
                                GameMidlet.serverPorts = new short[serverEntries.length];
                                GameMidlet.serverFlags = new byte[serverEntries.length];
                                GameMidlet.serverIds = new int[serverEntries.length];
                                int i = 0;
                                // Each entry must be name:host:port:flag. For example
                                // "A:h:14444:1" gives name "A", host "h", port 14444, flag 1.
                                // Fewer than four parts, or a port above 32767, throws and lands
                                // at 106.
                                while (i < serverEntries.length) {
                                    String[] parts = NetHelper
                                            .split(serverEntries[i].trim(),
                                                    ":");
                                    GameMidlet.serverNames[i] = parts[0];
                                    GameMidlet.serverHosts[i] = parts[1];
                                    GameMidlet.serverPorts[i] = Short
                                            .parseShort(parts[2]);
                                    GameMidlet.serverFlags[i] = Byte
                                            .parseByte(parts[3]);
                                    // i is stored before it is incremented, so ids run 0, 1, 2 in
                                    // list order.
                                    GameMidlet.serverIds[i] = i++;
                                }
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // The loop stops only after everything is parsed and started. Any
                                // failure leaves running set, so it retries.
                                running = false;
                            } catch (Exception e) {
                                // ListStore.entries and addresses have already been replaced at
                                // this point, while running stays true, so the next pass downloads
                                // everything again.
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        // Runs on success and failure alike, so each try closes its socket before
                        // the next attempt.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    // Covers a failed connect, read errors and a bad line count; the loop then
                    // waits 3120 ms and tries again.
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception e2) {
            }
        }
    }

}
