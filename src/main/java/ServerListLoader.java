/*
 * Connects to a fixed host and port, reads a line-based reply that carries the client's server
 * list, and starts the game once that list has loaded. Five static loops repeat the same exchange
 * on each pass: sleep, connect, write Protocol.handshake, read a status line and, on "1", read
 * info, a counted block, one more line, a server table and an address line. These fill
 * ListStore.entries, an address list and the GameMidlet server arrays before the loading and login
 * calls run. Each loop has its own static run flag, while some loops share connected, running,
 * handshakeSent and addresses. parseServerList formats comma-separated text into pendingLine, and
 * handlePacket applies one binary packet to units or timed entries.
 */
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The network loops are static and use only static fields, while parseServerList and handlePacket
 * run on an instance.
 */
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
    /**
     * Output of parseServerList: one line per input line that parsed, each ending in "\n".
     */
    public String pendingLine = "";
    public String userName = "";
    public int loadOnce;
    public int debugFlag;
    public Route[] serverEntries;
    /**
     * Run flag for runConnectLoop. It defaults to false, so the loop does nothing until a caller
     * sets it; the loop clears it only after the login screen has started.
     */
    public static boolean loopRunning = false;
    /**
     * Shared by runConnectLoop and loadServerList. runConnectLoop sets it false on each connection
     * and then true only on a "1" reply. loadServerList sets it true as soon as its handshake is
     * written and reads it to decide whether to show the logo.
     */
    public static boolean connected = false;
    /**
     * Trimmed tokens of the address line, refilled by runConnectLoop on each accepted reply.
     */
    public static StringList runConnectAddresses = new StringList();
    public static boolean runConnectHandshakeSent = false;

    public ServerListLoader()
    {
        new StringList();
        // The no-argument constructor leaves the range at 0..0, the same values the int fields
        // would hold by default.
        this.rangeStart = 0;
        this.rangeEnd = 0;
    }

    /**
     * Splits raw on newlines, trims each line and skips empty ones, then splits each line on
     * commas. parts[0] is a code, parts[1] an integer type, parts[2] is passed to
     * NetHelper.formatThousands and parts[3] is appended as it stands. A line with too few fields
     * or a non-integer type throws inside the inner try, and only that line is dropped.
     */
    public final void parseServerList(String raw)
    {
        String[] lines = NetHelper.split(raw, "\n");
        // Reset before the loop, so the result holds only this call's lines; input with no usable
        // lines leaves it empty.
        pendingLine = "";
        try
        {
            for (int i = 0; i < lines.length; ++i)
            {
                String line = lines[i].trim();
                if (line.equals("")) continue;
                try
                {
                    String[] parts = NetHelper.split(line, ",");
                    String code = parts[0];
                    // Types 0 to 5 each pick a prefix and a label from ButtonLabels.labels. Any
                    // other type matches no branch, so parts[0] is appended unchanged.
                    int type = Integer.parseInt(parts[1]);
                    if (type == 0)
                    {
                        // Type 0 uses prefix "c0" and labels[1], placed right after the code with
                        // no space. For "Ab,0,1500,7" the result is "c0Ab" + labels[1] + " " +
                        // formatThousands("1500") + " " + labels[0] + " 7".
                        code = new StringBuffer()
                                .append("c0").append(code).toString();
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
                        // Type 1 uses prefix "c1" and labels[2], with a space before the label.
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
                        // Type 2 uses prefix "c2" and labels[3].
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
                        // Type 3 shares the "c1" prefix with types 1 and 4 but uses labels[4].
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
                        // Type 4 uses prefix "c1" and labels[5] with no space before the label,
                        // the same layout as type 0.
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
                        // Type 5 shares "c2" with type 2 and uses labels[6].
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
                    // Every line that got past the split and the parseInt is appended, whether or
                    // not its type matched a branch.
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
     * Loops while loopRunning is true, so a caller must set it before calling. Each pass sleeps
     * 3120 ms before connecting, which means even the first attempt waits. Any failure before the
     * last step leaves loopRunning set, and the next pass opens a new connection.
     */
    public static void runConnectLoop()
    {
        while (loopRunning)
        {
            try
            {
                if (!runConnectHandshakeSent)
                {
                    // runConnectHandshakeSent becomes true only once a handshake has been written, so the logo
                    // shows on every attempt until then.
                    GameScreen.showTimedLogo();
                }
                // An interrupt during the sleep reaches the outermost catch, which ignores it, and
                // the loop goes on.
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try
                {
                    // A failure to open, write or read, or a count line that is not an integer,
                    // propagates out of the inner try to the catch below. That catch prints the
                    // trace and shows the connection error, and the loop then retries.
                    SocketClient conn = NetHelper.openConnection(host, port);
                    connected = false;
                    try
                    {
                        OutputStream os = conn.getOutputStream();
                        InputStream is = conn.getInputStream();
                        // connected starts false on each connection, so a retry after a successful
                        // login sends the handshake again.
                        if (!connected)
                        {
                            NetHelper.writeLine(os, Protocol.handshake);
                            runConnectHandshakeSent = true;
                        }
                        String loginResp = NetHelper.readLine(is);
                        // connected is reused here as the accept flag: it is true only when the
                        // first reply line, once trimmed, is exactly "1".
                        connected = loginResp.trim().equals("1");
                        if (!connected)
                        {
                            // A refusal is followed by one more line, which is shown as the error
                            // text. The pass then closes the connection and the loop retries.
                            loginResp = NetHelper.readLine(is);
                            GameScreen.showError(loginResp);
                        }
                        else
                        {
                            // The reads below must match the server's order: info, a line count,
                            // that many lines, last, server table, address line. Reading one line
                            // too few or too many shifts every later field.
                            String info = NetHelper.readLine(is);
                            int sideCount = Integer.parseInt(
                                    NetHelper.readLine(is));
                            StringBuffer lines = new StringBuffer();
                            // A count of 0 or less reads no lines and stores an empty string. A
                            // count of 2 followed by lines "a" and "b" stores "a\nb\n".
                            for (int i = 0; i < sideCount; ++i)
                            {
                                String line = NetHelper.readLine(is);
                                lines.append(line).append("\n");
                            }
                            String last = NetHelper.readLine(is);
                            // Both lists are cleared only after the first four parts have been
                            // read, so a failure before this point keeps their previous contents.
                            ListStore.entries.removeAllElements();
                            runConnectAddresses.removeAllElements();
                            // After these three calls ListStore.entries holds exactly info, the
                            // joined block and last, in that order.
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(lines.toString());
                            ListStore.entries.addElement(last);
                            // The server table is read before the address line but parsed only after
                            // the addresses have been queued.
                            String skillLine = NetHelper.readLine(is);
                            String[] tokens = NetHelper
                                    .split(NetHelper.readLine(is), ",");
                            for (int j = 0; j < tokens.length; ++j)
                            {
                                runConnectAddresses.addElement(tokens[j].trim());
                            }
                            // Cleared before the table is parsed, so it stays null even when the
                            // parse fails and the loop retries.
                            GameScreen.pendingScreen = null;
                            try
                            {
                                // each entry is "key:value:short:byte"
                                String[] entries = NetHelper
                                        .split(skillLine, ",");
                                // All five arrays are replaced before any entry is parsed. If an
                                // entry fails, the arrays keep their new length, with earlier
                                // slots filled and later ones at default values.
                                GameMidlet.serverNames = new String[entries.length];
                                GameMidlet.serverHosts = new String[entries.length];
                                GameMidlet.serverPorts = new short[entries.length];
                                GameMidlet.serverFlags = new byte[entries.length];
                                GameMidlet.serverIds = new int[entries.length];
                                for (int k = 0; k < entries.length; ++k)
                                {
                                    // An entry with fewer than four colon-separated fields throws
                                    // an index error and sends the whole table to the catch below.
                                    String[] parts = NetHelper
                                            .split(entries[k].trim(), ":");
                                    GameMidlet.serverNames[k] = parts[0];
                                    GameMidlet.serverHosts[k] = parts[1];
                                    // Short.parseShort and Byte.parseByte reject values outside
                                    // -32768..32767 and -128..127. A port of 40000 therefore fails
                                    // the table, and loopRunning stays true.
                                    GameMidlet.serverPorts[k] = Short.parseShort(
                                            parts[2]);
                                    GameMidlet.serverFlags[k] = Byte.parseByte(parts[3]);
                                    // Ids are the entry positions: "A:h1:5000:0,B:h2:5001:1" gives
                                    // ids 0 and 1, ports 5000 and 5001, and flags 0 and 1.
                                    GameMidlet.serverIds[k] = k;
                                }
                                // These four calls run only after every entry has parsed. An
                                // exception from any of them also lands in the catch below and
                                // keeps the loop running.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // Cleared last, so the loop ends only once the login screen has
                                // started. The finally block still closes this connection.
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
                        // Runs on every exit from the inner try, exceptions included, so each pass
                        // closes its connection. An error from close is ignored.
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
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public static boolean loadRunning;
    public static boolean loadResponseOk;
    public static StringList loadAddresses = new StringList();


    /**
     * Runs the same exchange as runConnectLoop, with loadResponseOk as its accept flag and
     * loadAddresses as its address list. The logo check reads connected, which is shared with
     * runConnectLoop, so writes from either method decide whether the logo appears here.
     */
    public static void loadServerList() {
        // Loops until line 84 clears loadRunning, which happens only after the world table is parsed
        // and the game is started. Any other failure is swallowed and retried after the next
        // sleep. If loadRunning is false on entry, nothing runs.
        while (loadRunning) {
            try {
                if (!connected) {
                    GameScreen.showTimedLogo();
                }
                // The 3120 ms wait comes before every connection, the first one included.
                Thread.sleep(3120L);

                String address = "203.0.113.10";
                int port = 8080;

                try {
                    SocketClient connection = NetHelper.openConnection(address, port);
                    // Reset right after connecting, so the check below is always true and the
                    // handshake is written each time.
                    loadResponseOk = false;

                    try {
                        OutputStream out = connection.getOutputStream();
                        InputStream in = connection.getInputStream();

                        // The handshake is sent on each new connection, also after an accepted
                        // reply whose later step failed.
                        if (!loadResponseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            // Set once the handshake is written, even if the server then refuses.
                            // This stops the logo on later passes.
                            connected = true;
                        }

                        // The server answers "1" when it accepts the client, otherwise it sends an error line
                        loadResponseOk = NetHelper.readLine(in).trim().equals("1");
                        if (!loadResponseOk) {
                            // After a refusal, exactly one error line is read and shown. The
                            // finally block closes the connection, and the next pass follows the
                            // sleep.
                            GameScreen.showError(NetHelper.readLine(in));
                        } else {
                            String info = NetHelper.readLine(in);
                            // A count that is not an integer throws NumberFormatException and ends
                            // the pass in the connection-error catch below.
                            int lineCount = Integer.parseInt(NetHelper.readLine(in));
                            StringBuffer lines = new StringBuffer();
                            for (int i = 0; i < lineCount; i++) {
                                lines.append(NetHelper.readLine(in)).append("\n");
                            }
                            String last = NetHelper.readLine(in);
                            // These entries and loadAddresses are cleared first, so a pass that fails
                            // after this point leaves them for the next pass to replace.
                            ListStore.entries.removeAllElements();
                            // Cleared together with ListStore.entries, so both reflect the same
                            // accepted reply.
                            loadAddresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(lines.toString());
                            ListStore.entries.addElement(last);

                            // Read at this point to keep the stream position, though its parse
                            // waits until loadAddresses has been filled.
                            String serverTable = NetHelper.readLine(in);
                            String[] worlds = NetHelper.split(NetHelper.readLine(in), ",");
                            for (int i = 0; i < worlds.length; i++) {
                                // Each address token is trimmed before it is stored.
                                loadAddresses.addElement(worlds[i].trim());
                            }

                            // Cleared whether or not the table below parses.
                            GameScreen.pendingScreen = null;
                            try {
                                // Each entry has the form name:value:short:byte
                                String[] servers = NetHelper.split(serverTable, ",");
                                // The arrays are assigned before entries are parsed, so a bad
                                // entry leaves them replaced and partly filled.
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];

                                for (int i = 0; i < servers.length; i++) {
                                    String[] fields = NetHelper.split(servers[i].trim(), ":");
                                    GameMidlet.serverNames[i] = fields[0];
                                    GameMidlet.serverHosts[i] = fields[1];
                                    // A port above 32767 or a flag above 127 throws, ends the
                                    // parse in the catch below, and keeps loadRunning true.
                                    GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                                    // Each id equals its position in the table.
                                    GameMidlet.serverIds[i] = i;
                                }

                                // applyServerList runs only after every array slot has been
                                // filled.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // This is the only place the method sets loadRunning to false, and
                                // it comes after the login screen has started.
                                loadRunning = false;
                            } catch (Exception error) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    } finally {
                        // Each pass closes its connection on the way out, whether it succeeded,
                        // was refused or threw.
                        if (connection != null) {
                            try {
                                connection.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception error) {
                    // Reached for failures to connect, read or parse the count. The pass ends here
                    // and the loop retries after the next sleep.
                    error.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
            } catch (Exception ignored) {
            }
        }
    }

   /**
    * Set by the two constructors; the no-argument constructor leaves both at 0.
    */
   public int rangeStart;
   public int rangeEnd;
   public int retryCount;
   public int totalBytes;
   public int lineCursor = 0;
   public int pageSize;
   /**
    * Run flag shared by pollServerList and fetchServerList. Whichever loop starts the login screen
    * clears it, which stops the other loop as well.
    */
   public static boolean running;
   public static boolean pollResponseOk;
   /**
    * Address list shared by pollServerList, fetchServerList and connectLoop. It is created in the
    * static block below, so the first clear never meets null.
    */
   public static StringList addresses;
   /**
    * Shared by pollServerList and fetchServerList to decide whether the logo shows. pollServerList
    * also resets it to false on each new connection.
    */
   public static boolean handshakeSent;


   public ServerListLoader(int start, int end) {
      this.rangeStart = start;
      this.rangeEnd = end;
   }

   /**
    * Follows the same exchange as the other loops, but host and port are fixed once before the
    * loop. Here handshakeSent also serves as the write-once flag for each connection.
    */
   public static void pollServerList() {
      String host = "203.0.113.10";
      int port = 8080;

      while(running) {
         try {
            if (!handshakeSent) {
               GameScreen.showTimedLogo();
            }

            Thread.sleep(3120L);

            try {
               SocketClient connection = NetHelper.openConnection(host, port);
               // Reset per connection so the check below always writes the handshake; it becomes
               // true again straight after the write.
               handshakeSent = false;
               // Reused first for the address tokens and then for the server table entries.
               String[] parts = null;

               try {
                  OutputStream output = connection.getOutputStream();
                  InputStream input = connection.getInputStream();
                  // The request is sent on each new connection.
                  if (!handshakeSent) {
                     NetHelper.writeLine(output, Protocol.handshake);
                     handshakeSent = true;
                  }

                  // "1" means the server list follows; anything else is followed by an error message.
                  pollResponseOk = NetHelper.readLine(input).trim().equals("1");
                  if (!pollResponseOk) {
                     GameScreen.showError(NetHelper.readLine(input));
                     // continue leaves the inner try, so the finally block closes the connection
                     // before the loop tests running and sleeps again.
                     continue;
                  }

                  String info = NetHelper.readLine(input);
                  int lineCount = Integer.parseInt(NetHelper.readLine(input));
                  StringBuffer lines = new StringBuffer();

                  for(int i = 0; i < lineCount; ++i) {
                     lines.append(NetHelper.readLine(input)).append("\n");
                  }

                  String last = NetHelper.readLine(input);
                  // Cleared only after the first four parts have been read, so a failure earlier
                  // leaves the previous entries in place.
                  ListStore.entries.removeAllElements();
                  addresses.removeAllElements();
                  ListStore.entries.addElement(info);
                  ListStore.entries.addElement(lines.toString());
                  ListStore.entries.addElement(last);
                  String serverSpec = NetHelper.readLine(input);
                  // The server table line is read before this address line and parsed after it.
                  parts = NetHelper.split(NetHelper.readLine(input), ",");

                  for(int i = 0; i < parts.length; ++i) {
                     addresses.addElement(parts[i].trim());
                  }

                  // Cleared even if the table parse below fails.
                  GameScreen.pendingScreen = null;

                  try {
                     // Each server is described as "name:value:short:byte", separated by commas.
                     parts = NetHelper.split(serverSpec, ",");
                     // The arrays are replaced before parsing, so a failing entry leaves them
                     // partly filled.
                     GameMidlet.serverNames = new String[parts.length];
                     GameMidlet.serverHosts = new String[parts.length];
                     GameMidlet.serverPorts = new short[parts.length];
                     GameMidlet.serverFlags = new byte[parts.length];
                     GameMidlet.serverIds = new int[parts.length];

                     int index = 0;
                     while(index < parts.length) {
                        String[] fields = NetHelper.split(parts[index].trim(), ":");
                        GameMidlet.serverNames[index] = fields[0];
                        GameMidlet.serverHosts[index] = fields[1];
                        // Values outside the short or byte range throw, sending the table to the
                        // catch below while running stays true.
                        GameMidlet.serverPorts[index] = Short.parseShort(fields[2]);
                        GameMidlet.serverFlags[index] = Byte.parseByte(fields[3]);
                        // index++ yields the old value before it increments. With index 2 this
                        // stores 2 into serverIds[2] and moves index to 3, so ids still equal
                        // positions.
                        GameMidlet.serverIds[index] = index++;
                     }

                     GameMidlet.applyServerList();
                     ResourceLoader.load();
                     GameScreen.initialize();
                     GameScreen.loginScreen.start();
                     // Clearing running also stops fetchServerList, which tests the same flag.
                     running = false;
                  } catch (Exception e) {
                     GameScreen.showError("Lỗi load danh sách server");
                  }
               } finally {
                  // Closes the connection on every exit, including the continue after a refusal.
                  if (connection != null) {
                     try {
                        connection.close();
                     } catch (Exception e) {
                     }
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
               GameScreen.showError("Không thể kết nối tới server");
            }
         } catch (Exception e) {
         }
      }

   }

   static {
      // Creates the shared list when the class loads, before any loop can clear it.
      addresses = new StringList();
   }


    public static boolean fetchResponseOk;

    /**
     * Reads one leading byte as the case selector, then that case's fields in order; selectors
     * other than 0, 1 and 2 read nothing more. Each case has its own catch, and the outer catch
     * covers the selector read. A short or malformed packet therefore stops at the failing field,
     * is otherwise ignored, and keeps any changes already made.
     */
    public final void handlePacket(ServerListLoader31 packet) {
        try {
            switch (packet.getDataIn().readByte()) {
                case 0:
                    try {
                        // Cases 0 and 1 match the id against the current unit first and then ask
                        // Registry.findUnit. If no unit is found, the rest of the packet is not
                        // read.
                        int uid = packet.getDataIn().readInt();
                        Unit unit = null;
                        if (Unit.getCurrent().id == uid) {
                            unit = Unit.getCurrent();
                        } else {
                            unit = Registry.findUnit(uid);
                        }
                        if (unit != null) {
                            // The worn array is replaced with five new slots, so a slot the packet
                            // leaves empty becomes null. A slot id of -1 or below consumes only
                            // its short. Any other id reads a byte, a long, a byte, a count byte
                            // and then count option pairs, so every read must follow the sender's
                            // order.
                            unit.worn = new Route[5];
                            for (int i = 0; i < unit.worn.length; ++i) {
                                short rid = packet.getDataIn().readShort();
                                if (rid > -1) {
                                    unit.worn[i] = new Route();
                                    unit.worn[i].id = i;
                                    unit.worn[i].limit = 51;
                                    unit.worn[i].template = ServerCommandLoader.lookup(rid);
                                    unit.worn[i].priority = packet.getDataIn().readByte();
                                    unit.worn[i].timestamp = packet.getDataIn().readLong();
                                    unit.worn[i].kind = packet.getDataIn().readByte();
                                    // count is a signed byte, so a negative value makes the loop
                                    // below run zero times.
                                    byte count = packet.getDataIn().readByte();
                                    unit.worn[i].options = new StringList();
                                    for (int j = 0; j < count; ++j) {
                                        // Each option reads an unsigned byte (0..255) followed by
                                        // an int.
                                        unit.worn[i].options.addElement(new ServerListLoader9(packet.getDataIn().readUnsignedByte(), packet.getDataIn().readInt()));
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e) {}
                    break;
                case 1:
                    try {
                        int uid = packet.getDataIn().readInt();
                        Unit unit = null;
                        if (Unit.getCurrent().id == uid) {
                            unit = Unit.getCurrent();
                        } else {
                            unit = Registry.findUnit(uid);
                        }
                        if (unit != null) {
                            short monsterId = packet.getDataIn().readShort();
                            // Only whether mode is zero matters here, because it is passed on as a
                            // boolean below.
                            short mode = (short) packet.getDataIn().readByte();
                            // A positive id creates a follower at the unit's x and at y - 40. An
                            // id of zero or below removes the follower.
                            if (monsterId > 0) {
                                unit.follower = new Candidate((short) -1, false, false, false, false, false, monsterId, 1, 0, 0, 0, (short)unit.x, (short)(unit.y - 40), (byte)4, (byte)0, mode != 0, false);
                                unit.follower.bossStartTime = 5;
                            } else {
                                unit.follower = null;
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        short key = packet.getDataIn().readShort();
                        String label = packet.getDataIn().readUTF();
                        int secs = packet.getDataIn().readInt();
                        short index = packet.getDataIn().readShort();
                        byte flag = packet.getDataIn().readByte();
                        // A negative duration leaves the switch after all five fields have been
                        // read, so no entry is created or changed.
                        if (secs < 0) {
                            break;
                        }
                        ServerSession timed = null;
                        // Linear search by key that skips null elements; the first match wins.
                        for (int i = 0; i < Registry.labels.size(); ++i) {
                            final ServerSession entry = (ServerSession) Registry.labels.elementAt(i);
                            if (entry != null) {
                                if (entry.key == key) {
                                    timed = entry;
                                    break;
                                }
                            }
                        }
                        // A new entry gets its values from the constructor, and the block below
                        // then sets the same values again.
                        if (timed == null) {
                            timed = new ServerSession(key, index, secs, label, flag);
                            Registry.labels.addElement(timed);
                        }
                        if (timed != null) {
                            timed.label = label;
                            timed.index = index;
                            // secs * 1000L is computed as a long, so large durations do not
                            // overflow an int. A value of 90 gives an expiry 90000 ms after now.
                            timed.expiresAt = System.currentTimeMillis() + secs * 1000L;
                            // Only -2 marks the entry expired. Other flag values leave expired
                            // unchanged, so a reused entry that was already expired stays expired.
                            if (flag == -2) {
                                timed.expired = true;
                            }
                        }
                    }
                    catch (Exception ex) {}
                    break;
            }
        }
        catch (Exception ex2) {}
    }

    /**
     * Uses running and handshakeSent, the same flags as pollServerList, with its own
     * fetchResponseOk as the accept flag. Unlike pollServerList, it does not reset handshakeSent
     * when it opens a connection.
     */
    public static void fetchServerList() {
        while (ServerListLoader.running) {
            try {
                if (!ServerListLoader.handshakeSent) {
                    GameScreen.showTimedLogo();
                }
                
                // An interrupt during this sleep is swallowed by the outermost catch, and the loop
                // continues.
                Thread.sleep(3120L);
                
                final String host = "203.0.113.10";
                final int port = 8080;
                
                try {
                    final SocketClient conn = NetHelper.openConnection(host, port);
                    ServerListLoader.fetchResponseOk = false;
                    try {
                        final OutputStream out = conn.getOutputStream();
                        final InputStream in = conn.getInputStream();
                        // The handshake is written on each new connection.
                        if (!ServerListLoader.fetchResponseOk) {
                            NetHelper.writeLine(out, Protocol.handshake);
                            // Once either this loop or pollServerList has written a handshake, the
                            // logo stops showing on later passes.
                            ServerListLoader.handshakeSent = true;
                        }
                        ServerListLoader.fetchResponseOk = NetHelper.readLine(in).trim().equals("1");
                        if (!ServerListLoader.fetchResponseOk) {
                            // A refusal shows one error line, then falls through to the finally
                            // block and the next pass.
                            GameScreen.showError(NetHelper.readLine(in));
                        }
                        else {
                            final String info = NetHelper.readLine(in);
                            // A count that is not an integer throws and ends the pass in the
                            // connection-error catch below.
                            final int lineCount = Integer.parseInt(NetHelper.readLine(in));
                            final StringBuffer sb = new StringBuffer();
                            for (int j = 0; j < lineCount; ++j) {
                                sb.append(NetHelper.readLine(in)).append("\n");
                            }
                            // The reads below depend on this fixed line order: info, extra
                            // lines, one more line, server table, then addresses.
                            final String last = NetHelper.readLine(in);
                            ListStore.entries.removeAllElements();
                            // Cleared together with ListStore.entries, after the first four parts
                            // have been read.
                            ServerListLoader.addresses.removeAllElements();
                            ListStore.entries.addElement(info);
                            ListStore.entries.addElement(sb.toString());
                            ListStore.entries.addElement(last);
                            final String serverTable = NetHelper.readLine(in);
                            final String data = NetHelper.readLine(in);
                            final String[] hostEntries = NetHelper.split(data, ",");
                            for (int o = 0; o < hostEntries.length; ++o) {
                                // Each address token is trimmed before it is stored.
                                ServerListLoader.addresses.addElement(hostEntries[o].trim());
                            }
                            // Cleared whether or not the table below parses.
                            GameScreen.pendingScreen = null;
                            try {
                                final String[] servers = NetHelper.split(serverTable, ",");
                                // The arrays are replaced before parsing, so a failing entry
                                // leaves them partly filled.
                                GameMidlet.serverNames = new String[servers.length];
                                GameMidlet.serverHosts = new String[servers.length];
                                GameMidlet.serverPorts = new short[servers.length];
                                GameMidlet.serverFlags = new byte[servers.length];
                                GameMidlet.serverIds = new int[servers.length];
                                int k = 0;
                                // Each entry has the form name:host:port:flag
                                while (k < servers.length) {
                                    final String[] fields = NetHelper.split(servers[k].trim(), ":");
                                    GameMidlet.serverNames[k] = fields[0];
                                    GameMidlet.serverHosts[k] = fields[1];
                                    // A port outside -32768..32767 or a flag outside -128..127
                                    // throws and keeps running true.
                                    GameMidlet.serverPorts[k] = Short.parseShort(fields[2]);
                                    GameMidlet.serverFlags[k] = Byte.parseByte(fields[3]);
                                    // Ids equal positions: the third entry gets id 2.
                                    GameMidlet.serverIds[k] = k;
                                    ++k;
                                }
                                // Runs only after every entry has parsed; an exception from here
                                // on also keeps the loop running.
                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                // Also stops pollServerList, which tests the same flag.
                                ServerListLoader.running = false;
                            }
                            catch (Exception ex3) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
                        }
                    }
                    finally {
                        // Closes the connection on every exit from the inner try.
                        if (conn != null) {
                            try {
                                conn.close();
                            }
                            catch (Exception ex) {}
                        }
                    }
                    
                }
                catch (Exception e) {
                    e.printStackTrace();
                    GameScreen.showError("Không thể kết nối tới server");
                }
                
            }
            catch (Exception ex2) {}
        }
    }


    // delay before each connection attempt (ms)
    public static final long MIN_RETRY_INTERVAL = 3120L;

    // default server host
    public static final String HOST = "203.0.113.10";

    // default server port
    public static final int PORT = 8080;

    public static boolean connectResponseOk;
    public static boolean connectHandshakeSent;
    public static boolean connectRunning;
    public static long lastAttemptTime;

    // main connection / parse loop
    public static void connectLoop() {
        // Runs until a server list is fully parsed and the game has started; every failure below
        // leaves connectRunning set and the loop retries.
        while (connectRunning) {
            // connectRunning defaults to false, so a caller must set it before calling.
            // connectHandshakeSent is never reset in this method, so the logo shows only before
            // the first handshake write.
            try {
                if (!connectHandshakeSent) {
                    GameScreen.showTimedLogo();
                }
                // Waits before every connection, the first included; the other loops use the same
                // 3120 ms as a literal.
                Thread.sleep(MIN_RETRY_INTERVAL);

                String host = HOST;
                int port = PORT;

                try {
                    SocketClient socket = NetHelper.openConnection(host, port);
                    connectResponseOk = false;
                    try {
                        OutputStream os = socket.getOutputStream();
                        InputStream is = socket.getInputStream();

                        // The header is written on each new connection.
                        if (!connectResponseOk) {
                            NetHelper.writeLine(os, Protocol.handshake);
                            // Set as soon as the handshake is written, whatever the server
                            // replies.
                            connectHandshakeSent = true;
                        }

                        String status = NetHelper.readLine(is);
                        connectResponseOk = status.trim().equals("1");

                        if (!connectResponseOk) {
                            String errMsg = NetHelper.readLine(is);
                            GameScreen.showError(errMsg);
                            // continue leaves the inner try, so the finally block closes the
                            // socket before the loop tests connectRunning and sleeps again.
                            continue;
                        }

                        String info = NetHelper.readLine(is);
                        // A non-integer count throws and ends the pass in the connection-error
                        // catch below.
                        int count = Integer.parseInt(NetHelper.readLine(is));
                        StringBuffer sb = new StringBuffer();
                        // A count of 0 or less reads no lines, so the second stored entry is an
                        // empty string.
                        for (int i = 0; i < count; i++) {
                            sb.append(NetHelper.readLine(is)).append("\n");
                        }
                        String last = NetHelper.readLine(is);

                        // store values in ListStore
                        ListStore.entries.removeAllElements();
                        // The shared address list is cleared only after the first four parts have
                        // been read.
                        addresses.removeAllElements();
                        ListStore.entries.addElement(info);
                        ListStore.entries.addElement(sb.toString());
                        ListStore.entries.addElement(last);

                        String serverTable = NetHelper.readLine(is);
                        // The address line follows the server table line, but its tokens are
                        // stored before the table is parsed.
                        String csv = NetHelper.readLine(is);
                        String[] tokens = NetHelper.split(csv, ",");
                        for (int i = 0; i < tokens.length; i++) {
                            addresses.addElement(tokens[i].trim());
                        }

                        // Cleared whether or not the table below parses.
                        GameScreen.pendingScreen = null;

                        try {
                            String[] servers = NetHelper.split(serverTable, ",");
                            // The arrays are replaced before parsing, so a failing entry leaves
                            // them partly filled.
                            GameMidlet.serverNames = new String[servers.length];
                            GameMidlet.serverHosts = new String[servers.length];
                            GameMidlet.serverPorts = new short[servers.length];
                            GameMidlet.serverFlags = new byte[servers.length];
                            GameMidlet.serverIds = new int[servers.length];

                            for (int i = 0; i < servers.length; i++) {
                                String[] parts = NetHelper.split(servers[i].trim(), ":");
                                GameMidlet.serverNames[i] = parts[0];
                                GameMidlet.serverHosts[i] = parts[1];
                                // Values outside the short or byte range throw and send the table
                                // to the catch below, so the loop retries.
                                GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
                                GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
                                // Ids equal positions, so "A:h:5000:0" as the only entry gives
                                // serverIds[0] = 0.
                                GameMidlet.serverIds[i] = i;
                            }

                            GameMidlet.applyServerList();
                            ResourceLoader.load();
                            GameScreen.initialize();
                            GameScreen.loginScreen.start();

                            // Cleared only after the login screen has started; every other path
                            // keeps the loop running.
                            connectRunning = false;
                        } catch (Exception ex) {
                            GameScreen.showError("L\u1ed7i load danh s\u00e1ch server");
                        }
                    } finally {
                        // Runs on every exit from the inner try, including the continue after a
                        // refusal.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (Exception ignore) {
                                // intentionally empty
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Reached for failures to connect, read or parse the count, after which the
                    // loop retries.
                    ex.printStackTrace();
                    GameScreen.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
                }
            } catch (Exception outer) {
                // intentionally ignore loop-level errors and retry
            }
        }
    }
}
