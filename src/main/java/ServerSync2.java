import java.io.InputStream;
import java.io.OutputStream;

public final class ServerSync2
{
  public int value;
  public int count;
  public int index;
  public int type;
  public int status;

  public static StringList pageList = new StringList();
  
  public static boolean running;
  public static boolean enabled;
  public static boolean sent;
  
  /**
   * Loops until running is false, retrying after each failed or refused attempt; returns at once
   * if running is already false.
   */
  public static void run() {
    while (true) {
      if (!running) return; 
      try {
        if (!sent) {
          GameScreen.showTimedLogo();
        }
        // The pause runs before every attempt, so a failure is retried only after 3120 ms.
        Thread.sleep(3120L);
        String host = "203.0.113.10";
        int port = 8080;
        try
        {
          SocketClient client = ServerConnector13.openConnection(host, port);
          try {
            OutputStream out = client.getOutputStream();
            InputStream in = client.getInputStream();

            // The handshake is written only while enabled is false.
            if(!enabled)
            {
              String handshake = Protocol.handshake; 
              ServerConnector13.writeLine(out, handshake);
              sent = true;
            }
            String r = ServerConnector13.readLine(in).trim();
            // Only a reply that trims to exactly "1" enables the sync; anything else shows the
            // next line as an error.
            enabled = (int)(r.equals("1") ? 1:0) != 0;

            if (!enabled) {
              String message = ServerConnector13.readLine(in);
              GameScreen.showError(message);
            }
            else {
              String text1 = ServerConnector13.readLine(in);
              // Replies are read in a fixed order, so the line count must precede its lines; a
              // count of 3 reads three lines, each ending in "\n".
              int lineCount = Integer.parseInt(ServerConnector13.readLine(in));
              StringBuffer sb = new StringBuffer();
              for (int i = 0; i < lineCount; i++) {
                sb.append(ServerConnector13.readLine(in)).append("\n");
              }
              String text2 = ServerConnector13.readLine(in);
              ListStore.listItems.addElement(text1);
              ListStore.listItems.addElement(sb.toString());
              ListStore.listItems.addElement(text2);
              String readLine2 = ServerConnector13.readLine(in);
              String pages = ServerConnector13.readLine(in);
              String[] pages_S = StringUtil.split(pages, ",");
              for (int i = 0; i < pages_S.length; ++i) {
                pageList.addElement(pages_S[i].trim());
              }
              GameScreen.pendingScreen = null;
              try {
                // entries are "name:value:short:byte", separated by commas
                String[] entries = StringUtil.split(readLine2, ",");
                GameMidlet.configNames = new String[entries.length];
                GameMidlet.configValues = new String[entries.length];
                GameMidlet.configShorts = new short[entries.length];
                GameMidlet.configBytes = new byte[entries.length];
                GameMidlet.configInts = new int[entries.length];
                for (int ei = 0; ei < entries.length; ++ei) {
                  String[] parts = StringUtil.split(entries[ei].trim(), ":");
                  GameMidlet.configNames[ei] = parts[0];
                  GameMidlet.configValues[ei] = parts[1];
                  // A missing part or a number out of range throws and is caught below, showing
                  // the load error.
                  GameMidlet.configShorts[ei] = Short.parseShort(parts[2]);
                  GameMidlet.configBytes[ei] = Byte.parseByte(parts[3]);
                  GameMidlet.configInts[ei] = ei;
                }
                GameMidlet.loadConfig();
                ResourceLoader.load();
                GameScreen.initialize();
                GameScreen.gameState.start();
                // Set only after every load step succeeds, so the loop ends after this pass.
                running = false;
              } catch (Exception e) {
                GameScreen.showError("Lỗi load danh sách server");
              }
            }
          } finally {
            if (client != null) {
              try {
                client.close2();
              } catch (Exception ignored) {}
            }
          }

        }
        catch (Exception e) {
          e.printStackTrace();
          GameScreen.showError("Không thể kết nối tới server");
        }
      } catch (Exception ignored) {
      }
    }
  }
}
