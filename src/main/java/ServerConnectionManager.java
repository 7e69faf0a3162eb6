/*
 * Drives a connection screen with up to three soft buttons and a static retry loop that fetches
 * the server configuration. keyPressed marks action slots in GameScreen's shared key arrays,
 * update consumes those slots or taps to dispatch the matching button, and paint draws the bar and
 * buttons. runConnectLoop repeats connect attempts while running is set, parses the reply into
 * ListStore, addresses and GameMidlet's server arrays, then starts the login screen. The static
 * flags are shared between the loop and the instance methods.
 */
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ServerConnectionManager {
  /**
   * Any of the three buttons may be null; update then skips that button and paint passes the null
   * to ServerListPainter.
   */
  ServerConnector3 leftButton;

  ServerConnector3 centreButton;

  ServerConnector3 rightButton;

  /**
   * Must be set to true before runConnectLoop is called, or the loop body never runs; the loop
   * itself clears it only after a full successful load.
   */
  public static boolean running;

  public static boolean responseOk;

  public static StringList addresses = new StringList();

  /**
   * Once set it stays set, so the timed logo is shown only before the first handshake is written.
   */
  public static boolean handshakeSent;

  public void paint(ScaledGraphics g) {
    // Shifts by the negated current offset before clipping to the whole screen, so the bar is
    // drawn in screen coordinates.
    g.translate(-g.getX(), -g.getY());
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    ServerListPainter.clearBar(g);
    ServerListPainter.paintButtons(g, this.leftButton, this.centreButton, this.rightButton);
  }

  /**
   * Maps a raw key code to its action slot and marks that slot in both
   * {@link GameScreen#keysPressed} and {@link GameScreen#keysToHandle}.
   */
  public void keyPressed(int code) { switch(code) {
    // Each slot is reached by two key codes; any other code falls to default and leaves both
    // arrays unchanged.
    case -39:
    case -2:
      GameScreen.keysPressed[8] = true;
      GameScreen.keysToHandle[8] = true;
      break;

    case -38:
    case -1:
      GameScreen.keysPressed[2] = true;
      GameScreen.keysToHandle[2] = true;
      break;

    case -22:
    case -7:
      GameScreen.keysPressed[13] = true;
      GameScreen.keysToHandle[13] = true;
      break;

    case -21:
    case -6:
      GameScreen.keysPressed[12] = true;
      GameScreen.keysToHandle[12] = true;
      break;

    case -5:
    case 10:
      GameScreen.keysPressed[5] = true;
      GameScreen.keysToHandle[5] = true;
      break;

    default:
  } }

  /**
   * Clearing the key slot first makes a held key dispatch only once. focusedRow is reset on both
   * sides of dispatch.
   */
  public void update() { if(this.centreButton != null && (GameScreen.keysToHandle[5] || GameScreen2.wasTapped(this.centreButton))) { GameScreen.keysToHandle[5] = false;
      GameScreen.disabled = false;
      GameScreen2.focusedRow = -1;
      GameScreen.clickPending = false;

      if(this.centreButton != null) {
    this.centreButton.dispatch();
      }

      GameScreen2.focusedRow = -1; }

    if(this.leftButton != null && (GameScreen.keysToHandle[12] || GameScreen2.wasTapped(this.leftButton))) { GameScreen.keysToHandle[12] = false;
      GameScreen.disabled = false;
      GameScreen2.focusedRow = -1;
      GameScreen.clickPending = false;

      if(this.leftButton != null) {
    this.leftButton.dispatch();
      }

      GameScreen2.focusedRow = -1; }

    if(this.rightButton != null && (GameScreen.keysToHandle[13] || GameScreen2.wasTapped(this.rightButton))) { GameScreen.keysToHandle[13] = false;
      GameScreen.disabled = false;
      GameScreen.clickPending = false;
      GameScreen2.focusedRow = -1;

      if(this.rightButton != null) {
    this.rightButton.dispatch();
      }

      GameScreen2.focusedRow = -1; }

    // Runs on every call, whether or not a button fired, so unconsumed key states do not carry
    // over to the next frame.
    GameScreen.clearKeyStates();
    GameScreen.resetFlags();
  }

  /**
   * Retry loop: while running, waits, connects to the server, sends the
   * handshake once, then reads either an error message or the server list
   * and the configuration entries. On success the configuration is applied,
   * resources are loaded, the screen is initialized and the loop stops.
   * Errors are shown through {@link GameScreen#showError}.
   */
  public static void runConnectLoop() { while(running)
  {
    try
    {
      if(!handshakeSent)
      {
        GameScreen.showTimedLogo();
      }

      // The delay comes before every attempt, including the first, so each retry is spaced by
      // about 3.1 seconds.
      Thread.sleep(3120L);

      String host = "203.0.113.10";
      int port = 8080;

      try
      {
        SocketClient socket = NetHelper.openConnection(host, port);
        responseOk = false;
        try
        {
          OutputStream out = socket.getOutputStream();
          InputStream in = socket.getInputStream();

          // The handshake is written on each new connection, also after an attempt that read "1"
          // and then failed while applying the config.
          if(!responseOk)
          {
            NetHelper.writeLine(out, Protocol.handshake);

            handshakeSent = true;
          }

          // A status of "1" after trimming means success; any other value is followed by one error
          // line that is shown before the loop retries.
          String status = NetHelper.readLine(in).trim();

          responseOk = status.equals("1");

          if(!responseOk)
          {
            String err = NetHelper.readLine(in);
            GameScreen.showError(err);
          }
          else
          {
            String info = NetHelper.readLine(in);
            // A non-numeric count throws NumberFormatException, which the catch around the
            // connection reports as a connection error.
            int lineCount = Integer.parseInt(NetHelper.readLine(in));

            StringBuffer lines = new StringBuffer();
            for (int i = 0; i < lineCount; i++)
            {
              lines.append(NetHelper.readLine(in)).append("\n");
            }

            String last = NetHelper.readLine(in);

            // Readers of ListStore.entries rely on this order: info, lines, then last
            // line.
            ListStore.entries.removeAllElements();
            addresses.removeAllElements();
            ListStore.entries.addElement(info);
            ListStore.entries.addElement(lines.toString());
            ListStore.entries.addElement(last);

            String serverTable = NetHelper.readLine(in);
            String addressLine = NetHelper.readLine(in);

            String[] addressParts = NetHelper.split(addressLine, ",");

            for (int i = 0; i < addressParts.length; i++)
            {
              addresses.addElement(addressParts[i].trim());
            }

            GameScreen.pendingScreen = null;

            try
            {
              String[] servers = NetHelper.split(serverTable, ",");

              GameMidlet.serverNames = new String[servers.length];
              GameMidlet.serverHosts = new String[servers.length];

              GameMidlet.serverPorts = new short[servers.length];
              GameMidlet.serverFlags = new byte[servers.length];
              GameMidlet.serverIds = new int[servers.length];

              for (int i = 0; i < servers.length; i++)
              {
                // Each comma-separated entry is name:host:port:flags, e.g. "A:h:443:1,B:k:80:0"
                // gives two servers with ids 0 and 1.
                String[] fields = NetHelper.split(servers[i].trim(), ":");

                GameMidlet.serverNames[i] = fields[0];
                GameMidlet.serverHosts[i] = fields[1];

                // Short.parseShort accepts only -32768 to 32767 and Byte.parseByte only -128 to
                // 127; a larger value, or an entry with fewer than four fields, throws and is
                // reported as a server list load error, after which the loop retries.
                GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
                GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
                GameMidlet.serverIds[i] = i;
              }

              GameMidlet.applyServerList();
              ResourceLoader.load();

              GameScreen.initialize();
              GameScreen.loginScreen.start();

              // Reached only when parsing, loading and initialization all succeed; every failure
              // path leaves running true.
              running = false;
            }
            catch (Exception e)
            {
              GameScreen.showError("Lỗi load danh sách server");
            }
          }
        }
        finally
        {
          // Closing runs whether the attempt succeeded or failed, and any error while closing is
          // ignored.
          if(socket != null)
          {
            try
            {
              socket.close();
            }
            catch (Exception e) { }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        GameScreen.showError("Không thể kết nối tới server");
      }
    }
    catch (Exception e) { }
    }
  }
}
