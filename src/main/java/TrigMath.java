/*
 * Provides integer trigonometry in fixed point, where 1024 stands for 1.0. It also holds distance,
 * random-number, string-splitting, countdown and clipping helpers, plus a loop that fetches the
 * server list. buildTables derives cosine and tangent tables from the 0-to-90-degree sine table
 * and must run before cos, atan2 or scaleCos. sin and cos fold a normalized angle back into the
 * first quadrant and then set the sign. connectLoop retries a socket exchange until a reply
 * parses, fills ListStore.entries, addresses and the GameMidlet server arrays, starts the game
 * screens and clears running.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public final class TrigMath {

  /**
   * Holds the sine of each whole degree from 0 to 90, times 1024, so it has 91 entries: entry 30
   * is 512 and entry 90 is 1024.
   */
  private static short[] sineTable = {
    0,   18,  36,  54,  71,  89,  107, 125, 143, 160, 178, 195, 213, 230, 248,
    265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496,
    512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711,
    724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878,
    887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984,
    989, 994, 998, 1002,1005,1008,1011,1014,1016,1018,1020,1022,1023,1023,1024,
    1024 };

  /**
   * Both tables stay null until buildTables runs, and cos and atan2 read them.
   */
  private static short[] cosTable;
  private static int[] tanTable;
  private static Random random;

  /**
   * connectLoop keeps retrying only while this is true, and sets it false once the server list has
   * loaded.
   */
  static public boolean running;
  static public boolean responseOk;
  public static StringList addresses;
  /**
   * Once the handshake has been written, later attempts skip the timed logo.
   */
  static public boolean handshakeSent;

  static {
    random  = new Random();
    addresses = new StringList();

  }

  public static void buildTables() {

    // Entry i of cosTable is the sine of 90 - i. For example, cosTable[60] = sineTable[30] = 512.
    cosTable = new short[91]; tanTable = new int[91];
    for (int i = 0; i <= 90; i++) {
      cosTable[i] = sineTable[(90 - i)];
      // At 90 degrees the cosine entry is 0, so the tangent gets Integer.MAX_VALUE. Elsewhere the
      // tangent is sine shifted left by 10 bits over cosine; for 45 this is 724 << 10 / 724 =
      // 1024.
      if (cosTable[i] == 0)
        tanTable[i] = Integer.MAX_VALUE;
      else
        tanTable[i] = ((sineTable[i] << 10) / cosTable[i]);
    }

  }

  public static final int sin(int degrees) {
    int angle;
    // The four branches mirror the quadrants onto the table. For example, sin(200) gives
    // -sineTable[20] = -333, and sin(-30) normalizes to 330 and gives -sineTable[30] = -512.
    if (((angle = normalizeAngle(degrees)) >= 0) && (angle < 90))
      return sineTable[angle];
    else if ((angle >= 90) && (angle < 180))
      return sineTable[(180 - angle)];
    else if ((angle >= 180) && (angle < 270))
      return -sineTable[(angle - 180)];
    else
      return -sineTable[(360 - angle)];
  }

  public static final int cos(int degrees) {
    int angle;
    // Works the same way as sin, but the sign is negative in the second and third quadrants. For
    // example, cos(120) gives -cosTable[60] = -512.
    if (((angle = normalizeAngle(degrees)) >= 0) && (angle < 90))
      return cosTable[angle];
    else if ((angle >= 90) && (angle < 180))
      return -cosTable[(180 - angle)];
    else if ((angle >= 180) && (angle < 270))
      return -cosTable[(angle - 180)];
    else
      return cosTable[(360 - angle)];
  }

  public static final int atan2(int x, int y) {
    int angle = 0;
    if (x != 0) {
      // Scales |y/x| by 1024 to match tanTable. With x = 1 and y = 1 the ratio is 1024, and the
      // first entry to reach it is 45, because entry 44 is only 987.
      int ratio = Math.abs((y << 10) / x);
      // first table entry whose tangent reaches the ratio; 0 if none does
      for (int k = 0; k <= 90; k++) {
        if (tanTable[k] >= ratio) {
          angle = k;
          break;
        }
      }
      // The quadrant is fixed from the signs. For (-1,1) the result is 135, for (-1,-1) it is 225,
      // and for (1,-1) it is 315.
      if ((y >= 0) && (x < 0)) angle = 180 - angle;
      if ((y <  0) && (x < 0)) angle += 180;
      if ((y <  0) && (x >= 0)) return 360 - angle;
      return angle;

    } else if (y > 0) {
      return  90;
    }
    // When x is 0, a y that is 0 or negative gives 270.
    return 270;
  }

  public static final int normalizeAngle(int angle) {
    // Adds or subtracts 360 at most once, so only inputs from -360 to 719 end up in 0..359.
    if (angle >= 360) angle -= 360;
    if (angle < 0)    angle += 360;
    return angle;
  }

  public static int scaleCos(int degrees, int scale) {
    // Multiplies the fixed-point cosine by scale and drops the 1024 factor. For example,
    // scaleCos(60, 100) = 512 * 100 >> 10 = 50.
    return (cos(normalizeAngle(degrees)) * scale) >> 10;
  }
  
  public static int scaleSin(int degrees, int scale) {
	    return (sin(normalizeAngle(degrees)) * scale) >> 10;
	  }

  public static int randomRange(int min, int max) {
    // Returns a value from min up to max - 1, and max must be greater than min for nextInt to
    // accept the bound.
    return (min + random.nextInt(max - min));
  }

  /**
   * Integer square root by Newton's method, stopping once two guesses differ by at most 1. For
   * (0,0) to (3,4), 25 gives the guesses 13, 7, 5 and 5, and 5 is returned.
   */
  public static int distance(int x1, int y1, int x2, int y2) {
    int square = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    // A zero distance returns here, before any division. An overflowed, negative square also
    // returns 0.
    if (square <= 0) return 0;
    {
        // The first guess is at least 1 for any positive square, so square / guess2 never divides
        // by zero.
        int guess1 = ((square + 1) / 2);
        int guess2;
        do {
          guess2 = guess1;
          guess1 = ((guess2 + (square / guess2)) / 2);
        } while (Math.abs(guess2 - guess1) > 1);
      return guess1;
    }
  }

  public static int randomInt(int max) {
    return random.nextInt(max);
  }

  public static int absValue(int value) {
    return value > 0 ? value : -value;
  }

  public static void resetClip(ScaledGraphics g) {
    // Moves the origin back by the offsets that getX and getY report, then clips to the full
    // screen.
    g.translate(-g.getX(), -g.getY());
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
  }

  /**
   * Works recursively, and count is the index of the current piece, so callers start at 0. For
   * split("a,b,c", ",", 0), the innermost call on "c" allocates a 3-element array, and each level
   * fills its own slot on the way back: "c", then "b", then "a". A trailing delimiter yields a
   * final empty string.
   */
  public static String[] split(String string, String delim, int count) {
    String[] array;
    int i;
    if ((i = string.indexOf(delim)) >= 0) {
      String string2 = string.substring(i + delim.length());
      array = split(string2, delim, (count + 1));
    } else {
      array = new String[(count + 1)];
      i = string.length();
    }
    array[count] = string.substring(0, i);
    return array;
  }

  public static String formatCountdown(long startTime, int offset) {
    String result = "";
    // Measures the time left until startTime + offset milliseconds, in whole seconds.
    long totalSeconds = (startTime + offset - System.currentTimeMillis()) / 1000;
    if (totalSeconds <= 0) return "";
    long hours = 0;
    long minutes = totalSeconds / 60;
    long seconds = totalSeconds;
    long days = 0;
    if (totalSeconds >= (24 * 60 * 60)) {
      days = totalSeconds / (24 * 60 * 60);
      hours = (totalSeconds % (24 * 60 * 60)) / (60 * 60);

    } else if (totalSeconds >= (60 * 60)) {
      hours = totalSeconds / (60 * 60);
      minutes = (totalSeconds % (60 * 60)) / 60;

    } else if (totalSeconds >= 60) {
      minutes = totalSeconds / 60;
      seconds = (totalSeconds % 60);
    } else {
      seconds = totalSeconds;
    }

    // Shows the two largest units and zero-pads the smaller one below 10, dropping it when it is
    // zero. For example, 90061 s gives "1d01h", 3725 s gives "1h02m", 65 s gives "1m05s" and 7 s
    // gives "07s".
    if (days > 0) {
      if (days >= 10) {
        if (hours < 1) result = days + "d";
        else if (hours < 10) result = days + "d0" + hours + "h";
        else result = days + "d" + hours + "h";
      } else if (days < 10) {
        if (hours < 1) result = days + "d";
        else if (hours < 10) result = days + "d0" + hours + "h";
        else result = days + "d" + hours + "h";
      } else if (days < 10) {

      } else {

      }
    } else if (hours > 0) {
      if (hours >= 10) {
        if (minutes < 1) result = hours + "h";
        else if (minutes < 10) result = hours + "h0" + minutes + "m";
        else result = hours + "h" + minutes + "m";
      } else if (hours < 10) {
        if (minutes < 1) result = hours + "h";
        else if (minutes < 10) result = hours + "h0" + minutes + "m";
        else result = hours + "h" + minutes + "m";
      } else if (hours < 10) {

      } else {

      }
    } else if (minutes > 0) {
      if (minutes >= 10) {
        if (seconds >= 10) result = minutes + "m" + seconds + "s";
        else if (seconds < 10) result = minutes + "m0" + seconds + "s";
        else {

        }
      } else if (minutes < 10) {
        if (seconds >= 10) result = minutes + "m" + seconds + "s";
        else if (seconds < 10) result = minutes + "m0" + seconds + "s";
        else {

        }
      } else {

      }
    } else {
      if (seconds < 10) result = "0" + seconds + "s";
      else result = seconds + "s";
    }
    return result;
  }

  /**
   * Kết nối server.
   */
  public static void connectLoop() {
    while (running) {
      try {
        if (!handshakeSent) GameScreen.showTimedLogo();
        // Waits before every attempt, including the first, so failed attempts repeat at about this
        // interval.
        Thread.sleep(3120L);
        String host = "203.0.113.10"; int port = 8080;
        try {
          SocketClient client = NetHelper.openConnection(host, port);
          // Because responseOk was just cleared, the handshake is written on every connection.
          responseOk = false;
          try {
            OutputStream out = client.getOutputStream();
            InputStream in   = client.getInputStream();
            if (!responseOk) {
              NetHelper.writeLine(out, Protocol.handshake);
              handshakeSent = true;
            }
            // Replies are read strictly in this order: a status line, then either one error line,
            // or a name, a line count, that many lines, a key, the server list and the addresses
            // list.
            String status = NetHelper.readLine(in).trim();
            // Only the exact status "1" counts as success.
            responseOk = status.equals("1");
            if (!responseOk) {
              String errMsg = NetHelper.readLine(in);
              GameScreen.showError(errMsg);
            } else {
              String info = NetHelper.readLine(in);
              int lineCount = Integer.parseInt(NetHelper.readLine(in));
              StringBuffer stringBuffer = new StringBuffer();
              for (int i = 0; i < lineCount; i++) {
                String string = NetHelper.readLine(in);
                stringBuffer.append(string).append("\n");
              }
              String last = NetHelper.readLine(in);
              // These appends, and the addresses ones, replace those of an earlier attempt
              // whose server list below failed to parse.
              ListStore.entries.removeAllElements();
              addresses.removeAllElements();
              ListStore.entries.addElement(info);
              ListStore.entries.addElement(stringBuffer.toString());
              ListStore.entries.addElement(last);
              String serverTable = NetHelper.readLine(in);
              String addressLine = NetHelper.readLine(in);
              String[] addressParts = NetHelper.split(addressLine, ",");
              for (int i = 0; i < addressParts.length; i++)
                addresses.addElement(addressParts[i].trim());

              GameScreen.pendingScreen = null;
              try {
                String[] servers = NetHelper.split(serverTable, ",");
                GameMidlet.serverNames     = new String[servers.length];
                GameMidlet.serverHosts = new String[servers.length];
                GameMidlet.serverPorts     = new short[servers.length];
                GameMidlet.serverFlags     = new byte[servers.length];
                GameMidlet.serverIds   = new int[servers.length];
                for (int i = 0; i < servers.length; i++) {
                  // Each comma-separated entry is name:host:port:flags. A missing field or a bad
                  // number throws, shows the error below and leaves running true, so the loop
                  // retries.
                  String[] parts = NetHelper.split(servers[i].trim(), ":");
                  GameMidlet.serverNames[i]     = parts[0];
                  GameMidlet.serverHosts[i] = parts[1];
                  GameMidlet.serverPorts[i]     = Short.parseShort(parts[2]);
                  GameMidlet.serverFlags[i]     = Byte.parseByte(parts[3]);
                  // A server's id is its position in the list.
                  GameMidlet.serverIds[i]   = i;
                }

                GameMidlet.applyServerList();
                ResourceLoader.load();
                GameScreen.initialize();
                GameScreen.loginScreen.start();
                running = false;
              } catch (Exception e) {
                GameScreen.showError("Lỗi load danh sách server");
              }
            }

          } finally {
            if (client != null)
              try {
                client.close();
              } catch (Exception e) { }
          }
        } catch (Exception e) {
          // A failure to connect or read is reported here, and the loop then tries again.
          e.printStackTrace();
          GameScreen.showError("Không thể kết nối tới server");
        }
      } catch (Exception e) { }

    }
  }
  
}
