import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader27 {
  public int reserved1;
  public int reserved2;
  public int reserved3;
  public int reserved4;
  public int reserved5;
  public int reserved6;
  public int reserved7;
  public int reserved8;
  public int reserved9;
  public int reserved10;
  public int reserved11;
  public int reserved12;
  public int reserved13;
  public static boolean running;
  public static boolean loadPending;
  public static StringList serverList = new StringList();
  public static boolean initSent;

  public static void runConnectLoop() {
    while (running) {
      try {
    	if (!initSent) {
    		MainCanvas.showTimedLogo();
    	}
        // Waits about three seconds before each attempt, including the first.
        Thread.sleep(3120);
        String host = "203.0.113.10";
        int port = 8080;

        try {
          Connection socket = NetUtil.openConnection(host, port);
          Object placeholder = null;
          try {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            // After a "1" reply, later attempts skip the handshake and expect the server to resend
            // the load data.
            if (!loadPending) {
              NetUtil.writeLine(out, Protocol.handshake);
              initSent = true;
            }

            // The first reply line must be exactly "1" after trimming; anything else makes the
            // next line an error message, and the loop retries with a fresh handshake.
            loadPending = NetUtil.readLine(in).trim().equals("1");
            if (!loadPending) {
              MainCanvas.showError(NetUtil.readLine(in));
            } else {
              String name = NetUtil.readLine(in);
              int count = Integer.parseInt(NetUtil.readLine(in));
              StringBuffer buffer = new StringBuffer();
              for (int k = 0; k < count; ++k) {
                buffer.append(NetUtil.readLine(in)).append("\n");
              }

              String extra = NetUtil.readLine(in);
              ListStore.entries.addElement(name);
              ListStore.entries.addElement(buffer.toString());
              ListStore.entries.addElement(extra);
              // The record line comes before the server list line, so these reads must stay in
              // this order.
              String recordLine = NetUtil.readLine(in);
              String[] parts = StringUtil.split(NetUtil.readLine(in), ",");
              for (int m = 0; m < parts.length; ++m) {
                serverList.addElement(parts[m].trim());
              }

              MainCanvas.pendingScreen = null;
              try {
                String[] records = StringUtil.split(recordLine, ",");
                GameMidlet.names = new String[records.length];
                GameMidlet.values = new String[records.length];
                GameMidlet.shorts = new short[records.length];
                GameMidlet.bytes = new byte[records.length];
                GameMidlet.ints = new int[records.length];
                int j = 0;
                // each record has the form name:value:short:byte
                while (j < records.length) {
                  // A record with fewer than four fields, or a number out of range, jumps to the
                  // load error below.
                  String[] fields = StringUtil.split(records[j].trim(), ":");
                  GameMidlet.names[j] = fields[0];
                  GameMidlet.values[j] = fields[1];
                  GameMidlet.shorts[j] = Short.parseShort(fields[2]);
                  GameMidlet.bytes[j] = Byte.parseByte(fields[3]);
                  // The index is read before j++ runs, so ints[k] holds k, for example ints[2] is
                  // 2.
                  GameMidlet.ints[j] = j++;
                }
                GameMidlet.prepare();
                DataLoader.load();
                MainCanvas.initialize();
                MainCanvas.gameState.start();
                // Only a full load ends the loop; every failure retries.
                running = false;
              } catch (Exception e) {
                MainCanvas.showError("Lỗi load danh sách server");
              }
            }
          } finally {
            if (socket != null) {
              try {
                socket.close2();
              } catch (Exception e) {
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          MainCanvas.showError("Không thể kết nối tới server");
        }
      } catch (Exception e) {
      }
    }
  }
}
