import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class ServerLoader5 {
    public byte type;
    public byte subType;
    public byte mode;
    public byte instance = 0;
    public short selectedIndex;
    public int value;
    public String deviceId;
    public Image[] images;
    public ay[] items;
    public ao[] objects;
    public byte[] data;
    public byte[][] rows;
    public byte[][] blocks = new byte[4][];
    public byte[] flags;
    public byte[] counts = new byte[4];
    public static boolean running2;
    public static boolean activeRoutes;
    public static bo commandList = new bo();
    public static boolean initialized;

    /**
     * Retries every 3120 ms until a server list is parsed and the game started; every failure
     * leaves running2 true, so the loop runs again.
     */
    public static void runLoader() {
        while (running2) {
            try {
                // The logo shows only until the first request is written, since initialized is set
                // right after that write.
                if (!initialized) {
                    as.showTimedLogo();
                }
                Thread.sleep(3120L);
                String host = "203.0.113.10";
                int port = 8080;
                try {
                    aW conn = ct.openConnection(host, port);
                    try {
                        OutputStream out = conn.getOutputStream();
                        InputStream in = conn.getInputStream();
                        // the request is only sent while no valid answer has been received
                        if (!activeRoutes) {
                            ct.writeLine(out, aV.buffer);
                            initialized = true;
                        }

                        // A first line of "1", ignoring surrounding whitespace, means success; any
                        // other value is followed by one error message line. A null line throws
                        // into the connection-error handler.
                        activeRoutes = ct.readLine(in).trim().equals("1");
                        if (!activeRoutes) {
                            String errMsg = ct.readLine(in);
                            as.showError(errMsg);
                        } else {
                            String items = ct.readLine(in);
                            // Sets how many following lines form the icon block; a non-number
                            // throws into the connection-error handler, and zero or a negative
                            // count reads none.
                            int iconCount = Integer.parseInt(ct.readLine(in));
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < iconCount; ++i) {
                                sb.append(ct.readLine(in))
                                        .append("\n");
                            }
                            String footer = ct.readLine(in);

                            bq.icons2.addElement(items);
                            bq.icons2.addElement(sb.toString());
                            bq.icons2.addElement(footer);
                            // Reads must follow the server's line order: items, count, icon lines,
                            // footer, frames, then the comma list of commands.
                            String frames = ct.readLine(in);
                            String[] entries = V.split(ct.readLine(in), ",");

                            for (int i = 0; i < entries.length; ++i) {
                                commandList.addElement(entries[i].trim());
                            }

                            as.pendingScreen = null;

                            try {
                                // each server entry has the form a:b:short:byte
                                String[] cells = V.split(frames, ",");
                                GameMidlet.icons2 = new String[cells.length];
                                GameMidlet.running = new String[cells.length];
                                GameMidlet.entries = new short[cells.length];
                                GameMidlet.cells = new byte[cells.length];
                                GameMidlet.buffer = new int[cells.length];

                                // A cell with fewer than four parts or an out-of-range number
                                // shows the list error and leaves running2 true for another
                                // attempt.
                                for (int i = 0; i < cells.length; ++i) {
                                    String[] parts = V.split(cells[i].trim(), ":");
                                    GameMidlet.icons2[i] = parts[0];
                                    GameMidlet.running[i] = parts[1];
                                    GameMidlet.entries[i] = Short.parseShort(parts[2]);
                                    GameMidlet.cells[i] = Byte.parseByte(parts[3]);
                                    // buffer starts as the identity order 0..n-1 over the parallel
                                    // arrays.
                                    GameMidlet.buffer[i] = i;
                                }

                                GameMidlet.prepare();
                                bF.load();
                                as.initialize();
                                as.gameState.start();
                                // Cleared only after every setup step has succeeded.
                                running2 = false;
                            } catch (Exception e) {
                                as.showError("L\u1ed7i load danh s\u00e1ch server");
                            }
                        }
                    } finally {
                        if (conn != null) {
                            try {
                                conn.close2();
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    as.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
                }
            } catch (Exception e) {
            }
        }
    }
}
