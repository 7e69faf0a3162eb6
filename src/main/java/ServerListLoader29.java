/*
 * Fetches a server list over a socket in a retry loop, stores it in shared static state, then
 * starts the login screen. Each pass of loadServers waits, connects, sends the handshake and reads
 * a status line. On success it reads a header line, a counted block of text, a trailing line, an
 * address line and a server table. These fill ListStore.entries, the static addresses list and
 * parallel arrays on GameMidlet before resources load and screens start. The loop runs only while
 * running is true, and running is false unless set before the call.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader29 {
    public static boolean running;
    public static boolean handshakeSent;
    public static boolean responseOk;

    public static StringList addresses = new StringList();

    public String host;

    public int connectAttempts;

    public static void loadServers() {
        // Repeats the whole fetch until a full load sets running to false; any failure leaves it
        // true, so the attempt runs again after the pause.
        while (running) {
            try {
                // The timed logo is shown only until a handshake has been written once, so later
                // retries skip it.
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }

                // A fixed 3120 ms pause comes before every attempt, including the first, which
                // sets the retry interval after a failure.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                SocketClient client = null;

                try {
                    client = NetHelper.openConnection(host, port);
                    responseOk = false;

                    try {
                        OutputStream output = client.getOutputStream();
                        InputStream input = client.getInputStream();
                        // The request is sent on each new connection.
                        if (!responseOk) {
                            NetHelper.writeLine(output, Protocol.handshake);
                            handshakeSent = true;
                        }

                        // Success is a status of exactly "1" after trimming; any other value makes
                        // the next line an error message for the user.
                        responseOk = NetHelper.readLine(input).trim().equals("1");
                        String line;

                        if (!responseOk) {
                            line = NetHelper.readLine(input);
                            GameScreen.showError(line);
                        } else {
                            line = NetHelper.readLine(input);
                            int lineCount = Integer.parseInt(NetHelper.readLine(input));
                            StringBuffer text = new StringBuffer();

                            int index;
                            for (index = 0; index < lineCount; ++index) {
                                String textLine = NetHelper.readLine(input);
                                text.append(textLine).append("\n");
                            }

                            String last = NetHelper.readLine(input);
                            // Both lists are cleared only after the text block has been read, so
                            // ListStore.entries ends with exactly three elements: header, joined
                            // text and trailing line.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(line);
                            ListStore.entries.addElement(text.toString());
                            ListStore.entries.addElement(last);
                            // The line variable now holds the comma-separated server table parsed
                            // below.
                            line = NetHelper.readLine(input);
                            String addressLine = NetHelper.readLine(input);
                            String[] addressParts = NetHelper.split(addressLine, ",");

                            for (index = 0; index < addressParts.length; ++index) {
                                addresses.addElement(addressParts[index].trim());
                            }

                            GameScreen.pendingScreen = null;

                            try {
                                // Each entry is "name:value:short:byte", entries separated by commas
                                String[] entries = NetHelper.split(line, ",");
                                // The five arrays share one index, so position i across all of
                                // them describes one server.
                                GameMidlet.serverNames = new String[entries.length];
                                GameMidlet.serverHosts = new String[entries.length];
                                GameMidlet.serverPorts = new short[entries.length];
                                GameMidlet.serverFlags = new byte[entries.length];
                                GameMidlet.serverIds = new int[entries.length];
                                index = 0;

                                while (index < entries.length) {
                                    String[] parts = NetHelper.split(entries[index].trim(), ":");
                                    GameMidlet.serverNames[index] = parts[0];
                                    GameMidlet.serverHosts[index] = parts[1];
                                    GameMidlet.serverPorts[index] = Short.parseShort(parts[2]);
                                    GameMidlet.serverFlags[index] = Byte.parseByte(parts[3]);
                                    // The post-increment stores the current index as the id before
                                    // advancing, so "s:h:80:1" as the first entry gives port 80,
                                    // flag 1 and id 0. An entry with fewer than four parts or a
                                    // number out of range throws and reaches the catch below.
                                    GameMidlet.serverIds[index] = index++;
                                }

                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // Cleared only after every setup step succeeds, and this alone
                                // ends the outer loop.
                                running = false;
                            } catch (Exception parseError) {
                                // A parse failure shows an error and leaves running true, so the
                                // whole fetch repeats after the pause.
                                line = "L\u1ed7i load danh s\u00e1ch server";
                                GameScreen.showError(line);
                            }
                        }
                    } finally {
                        // The connection is closed on every exit from the inner block, and close
                        // errors are swallowed.
                        if (client != null) {
                            try {
                                client.close();
                            } catch (Exception closeError) {
                            }
                        }

                    }
                } catch (Exception connectError) {
                    // Connection and read failures are printed and shown, and running stays true,
                    // so another attempt follows.
                    connectError.printStackTrace();
                    GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
                }
            } catch (Exception ignored) {
            }
        }

    }
}
