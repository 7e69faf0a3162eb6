/*
 * Holds an entry that pairs a template from Registry.optionTemplates with an integer amount and
 * renders it as text by putting the amount in place of "#". It also runs a static polling loop
 * that fetches configuration and a server list over a socket. getLabel and getDetail both use
 * formatHundredths for templates whose format is 9, and getDetail also appends a range ending at
 * the amount whose width depends on the category. loadServerList repeats while running is true. On
 * a "1" reply it fills ListStore.entries, addresses and the GameMidlet server arrays, then starts
 * the login screen and clears running.
 */
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Entry with a type and an amount; also holds the loader that fetches the server list.
 */
public final class ServerListLoader9 {

    /** True while the loader loop should keep running. */
    public static boolean running;

    /** Server names received from the server. */
    public static StringList addresses;

    /** Set once the handshake has been sent. */
    public static boolean handshakeSent;

    /** Set when the server answers "1". */
    public static boolean responseOk;

    /** Type of this entry. */
    public ServerListLoader10 type;
    public byte slot;

    public int amount;

    static {
        // Created up front so loadServerList can clear and refill it on its first successful pass.
        addresses = new StringList();
    }

    public ServerListLoader9() {
    }

    public ServerListLoader9(final int index, final int value) {
        this.amount = value;
        // index must be a valid position in Registry.optionTemplates.
        this.type = Registry.optionTemplates[index];
    }

    // ----------------------------------------------------------------
    //  Label / detail helpers
    // ----------------------------------------------------------------

    /**
     * Type template with the amount substituted for "#".
     */
    public final String getLabel() {
        // Format 9 treats the amount as hundredths, so an amount of 150 renders as "1.5" rather
        // than "150".
        if (this.type.format == 9) {
            final String value = formatHundredths(this.amount);
            return NetHelper.replaceAll(this.type.text, "#", value);
        }
        return NetHelper.replaceAll(this.type.text, "#", String.valueOf(this.amount));
    }

    /**
     * Formats 100 -> "1", 110 -> "1.1", 101 -> "1.01"
     */
    private static String formatHundredths(final int value) {
        // Picks how many decimals to print by testing the last two digits: 300 gives "3", 120
        // gives "1.2", 205 gives "2.05".
        if (value % 100 == 0) {
            return String.valueOf(value / 100);
        } else if (value % 10 == 0) {
            // The trailing zero is dropped here, so 110 gives 1 + "." + 1, which is "1.1".
            return value / 100 + "." + (value % 100) / 10;
        } else {
            // The tens digit is printed even when it is zero, so 101 gives 1 + "." + 0 + 1, which
            // is "1.01".
            return value / 100 + "." + (value % 100) / 10 + value % 10;
        }
    }

    /**
     * Type template with the amount substituted, plus a range suffix for some categories.
     */
    public final String getDetail() {
        // Categories are tested before format, so a format 9 template in a ranged category shows
        // the raw amount, not hundredths.
        final String amountText = String.valueOf(this.amount);
        // The range start depends on the category: amount - N + 1
        if (this.type.category == 0
                || this.type.category == 1
                || this.type.category == 21
                || this.type.category == 22
                || this.type.category == 23
                || this.type.category == 24
                || this.type.category == 25
                || this.type.category == 26) {
            // Range width is 50, so an amount of 100 appends " (51-100)".
            final int min = this.amount - 50 + 1;
            return NetHelper.replaceAll(this.type.text, "#", amountText)
                    + " (" + min + "-" + this.amount + ")";
        }
        if (this.type.category == 6
                || this.type.category == 7
                || this.type.category == 8
                || this.type.category == 9
                || this.type.category == 19) {
            // Range width is 10, so an amount of 30 appends " (21-30)".
            final int min = this.amount - 10 + 1;
            return NetHelper.replaceAll(this.type.text, "#", amountText)
                    + " (" + min + "-" + this.amount + ")";
        }
        if (this.type.category == 2
                || this.type.category == 3
                || this.type.category == 4
                || this.type.category == 5
                || this.type.category == 10
                || this.type.category == 11
                || this.type.category == 12
                || this.type.category == 13
                || this.type.category == 14
                || this.type.category == 15
                || this.type.category == 17
                || this.type.category == 18
                || this.type.category == 20) {
            // Range width is 5, so an amount of 20 appends " (16-20)".
            final int min = this.amount - 5 + 1;
            return NetHelper.replaceAll(this.type.text, "#", amountText)
                    + " (" + min + "-" + this.amount + ")";
        }
        if (this.type.category == 16) {
            // Range width is 3, so an amount of 9 appends " (7-9)".
            final int min = this.amount - 3 + 1;
            return NetHelper.replaceAll(this.type.text, "#", amountText)
                    + " (" + min + "-" + this.amount + ")";
        }
        // Reached only when category matches none of the categories above.
        if (this.type.format == 9) {
            final String value = formatHundredths(this.amount);
            return NetHelper.replaceAll(this.type.text, "#", value);
        }
        return NetHelper.replaceAll(this.type.text, "#", amountText);
    }

    /**
     * Polls the server until the server list has been loaded.
     */
    public static void loadServerList() {
        // running starts false, so it must be set true before this call or the loop body never
        // runs; only a fully successful load clears it, and every failure path loops again.
        while (running) {
            try {
                if (!handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // The pause comes before every attempt, including the first, so retries after
                // errors are spaced out; an interrupt is swallowed by the outer catch and the loop
                // continues.
                Thread.sleep(3120L);

                // Connect to server
                final String host = "203.0.113.10";
                final int port = 8080;
                try {
                    final SocketClient socket = NetHelper.openConnection(host, port);
                    // Resetting this makes the check below true on every connection, so the
                    // handshake is written once per connection.
                    responseOk = false;
                    try {
                        final OutputStream out = socket.getOutputStream();
                        final InputStream in = socket.getInputStream();

                        // The handshake is sent again on every pass.
                        // Because handshakeSent is set here, the logo shows only before the first
                        // handshake.
                        if (!responseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            handshakeSent = true;
                        }

                        // The first reply line must trim to "1"; otherwise the next line is shown
                        // as the error text and the loop retries.
                        responseOk = NetHelper.readLine(in).trim().equals("1");
                        if (!responseOk) {
                            GameScreen.showError(NetHelper.readLine(in));
                        } else {
                            String line = NetHelper.readLine(in);
                            // The reply carries a line, a count, that many lines, and a closing
                            // line; a non-numeric count throws and is reported by the catch below.
                            final int lineCount = Integer.parseInt(NetHelper.readLine(in));
                            final StringBuffer lines = new StringBuffer();
                            for (int sect1thing2Idx = 0; sect1thing2Idx < lineCount; ++sect1thing2Idx) {
                                lines.append(NetHelper.readLine(in)).append("\n");
                            }
                            final String last = NetHelper.readLine(in);
                            // These three values are stored in ListStore.entries in reply order,
                            // replacing earlier contents only after the whole block has been read.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(line);
                            ListStore.entries.addElement(lines.toString());
                            ListStore.entries.addElement(last);

                            // Resource list line, then the comma-separated server names
                            line = NetHelper.readLine(in);
                            // Names are trimmed, so "a, b" yields "a" and "b".
                            final String[] addressParts = NetHelper.split(NetHelper.readLine(in), ",");
                            for (int sect2thing2Idx = 0; sect2thing2Idx < addressParts.length; ++sect2thing2Idx) {
                                addresses.addElement(addressParts[sect2thing2Idx].trim());
                            }

                            GameScreen.pendingScreen = null;

                            // Each resource entry is name:value:size:kind
                            try {
                                // Each comma-separated entry is split on ":" into name, host, port
                                // and flag, and its index becomes the id; for example "x:h:443:1"
                                // gives port 443 and flag 1.
                                final String[] servers = NetHelper.split(line, ",");
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];
                                for (int i = 0; i < servers.length; ++i) {
                                    // An entry with fewer than four fields, or a port or flag that
                                    // does not parse, throws; the error is shown and running stays
                                    // true, so the list is fetched again.
                                    final String[] fields = NetHelper.split(servers[i].trim(), ":");
                                    GameMidlet.serverNames[i] = fields[0];
                                    GameMidlet.serverHosts[i] = fields[1];
                                    GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                                    GameMidlet.serverIds[i] = i;
                                }

                                // All five arrays are fully filled before applyServerList reads
                                // them.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();

                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // Cleared only after setup and the login screen start succeed, so
                                // any earlier exception leads to another attempt.
                                ServerListLoader9.running = false;
                            } catch (Exception sect1thing2Exception) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        // Closing in finally releases the socket on success and failure alike;
                        // errors from close are ignored.
                        if (socket != null) {
                            try { socket.close(); } catch (Exception e) {}
                        }
                    }
                } catch (Exception sect1) {
                    // A connection or read failure is logged and shown, then the loop sleeps and
                    // tries again.
                    sect1.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception ignored) {
            }
        }
    }
}
