/*
 * ScaledGraphics wraps an LCDUI Graphics. It multiplies logical coordinates and sizes by the
 * shared static scale before forwarding each drawing call, and divides by scale when reading
 * positions or image sizes back, so callers stay in logical units. The class also holds the
 * network bootstrap: syncLoop repeatedly connects to a fixed host and sends a handshake. It then
 * reads a fixed sequence of reply lines and fills ListStore.entries, addresses and GameMidlet's
 * server arrays. After a successful parse it loads resources, starts the login screen and clears
 * running. On error it shows a message and retries after a pause.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledGraphics {
	/**
	 * Every instance method dereferences this, so it must be assigned before any call when the
	 * no-argument constructor is used.
	 */
	public Graphics graphics;

	/**
	 * Shared by all instances and static helpers; it must be non-zero, since getX, getY and the
	 * image-size helpers divide by it. With scale 2, drawLine(1,2,3,4) draws from (2,4) to (6,8).
	 */
	public static int scale = 1;

	public static String updateUrl = new String(new char[] {'h', 't', 't', 'p',  ':',  '/',  '/',  'u',  'p',
		'd',  'a',  't',  'e',  's',  '.',  'e',  'x',  'a',  'm',  'p',  'l',  'e',  '/',
		'u',  'p',  'v',  '7',  'f',  'i',  'x',  '.',  't',  'x',  't'});

	public ScaledGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	public ScaledGraphics()
	{
	}
	
	public final void drawImage(Image img, int x, int y, int anchor)
	{
		x *= scale;
		y *= scale;
		// The anchor is a flag set, not a position, so it is passed through unscaled.
		graphics.drawImage(img, x, y, anchor);
	}
	
	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		x1 *= scale;
		y1 *= scale;
		x2 *= scale;
		y2 *= scale;
		graphics.drawLine(x1, y1, x2, y2);
	}
	
	public final void drawRect(int x, int y, int width, int height) {
		x *= scale;
		y *= scale;
		width *= scale;
		height *= scale;
		graphics.drawRect(x, y, width, height);
	}
	
	public final void drawRegion(Image src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
		x_dest *= scale;
		y_dest *= scale;
		// Source coordinates are scaled too, so the region is read from the image in device
		// pixels, not logical ones.
		x_src *= scale;
		y_src *= scale;
		width *= scale;
		height *= scale;
		graphics.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
	}
	
	public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		x *= scale;
		y *= scale;
		width *= scale;
		height *= scale;
		arcWidth *= scale;
		arcHeight *= scale;
		graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}
	
	public final void fillRect(int x, int y, int width, int height) {
		x *= scale;
		y *= scale;
		width *= scale;
		height *= scale;
		graphics.fillRect(x, y, width, height);
	}
	
	public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		x *= scale;
		y *= scale;
		width *= scale;
		height *= scale;
		arcWidth *= scale;
		arcHeight *= scale;
		graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}
	
	public final int getX() {
		// Integer division truncates: a device translation of 5 with scale 2 reports 2.
		return graphics.getTranslateX() / scale;
	}
	
	public final int getY() {
		return graphics.getTranslateY() / scale;
	}
	
	public final void setClip(int x, int y, int width, int height) {
		x *= scale;
		y *= scale;
		width *= scale;
		height *= scale;
		graphics.setClip(x, y, width, height);

	}

	// The angle arguments are ignored; a full ellipse is always drawn.
	public final void drawOval(int x, int y, int width, int height, int startAngle, int arcAngle) {
		x *= scale;
		y *= scale;
		width *= scale;
		height *= scale;
		graphics.drawArc(x, y, width, height, 0, 360);
	}
	
	public final void setColor(int rgbValue) {
		// Colours are not geometry and are forwarded unchanged.
		graphics.setColor(rgbValue);
	}
	
	public final void translate(int x, int y) {
		x *= scale;
		y *= scale;
		graphics.translate(x, y);
	}
	
	public static int getImageWidth(Image img)
	{
		// An image 48 pixels wide with scale 3 reports 16 logical units.
		return img.getWidth() / scale;
	}
	
	public static int getImageHeight(Image img)
	{
		return img.getHeight() / scale;
	}

	/**
	 * The loop condition; it must be true before syncLoop is called, or the method returns at
	 * once.
	 */
	public static boolean running;
	public static boolean responseOk;
	public static boolean handshakeSent;

	public static StringList addresses = new StringList();
	
	// Polls the server until the server list has been received and loaded.
	public static void syncLoop() {
		String host = "203.0.113.10";
		int port = 8080;
		
		while(running) {
			try {
				if(!handshakeSent) {
					GameScreen.showTimedLogo();
				}
				
				// A 3120 ms pause comes before every attempt, the first one included.
				Thread.sleep(312*10);

				SocketClient client = null;

				try{
					client = NetHelper.openConnection(host, port);
					// Clearing this just before the check below means the handshake is written on
					// every connection.
					responseOk = false;
					OutputStream os = null;
					InputStream is = null;
					try {
						os = client.getOutputStream();
						is = client.getInputStream();
						// The handshake goes out only while the server is not yet enabled. Once
						// sent, handshakeSent stops the logo on later passes.
						if(!responseOk) {
							NetHelper.writeLine(os, Protocol.handshake);
							handshakeSent = true;
						}
						// Reply order is fixed: the flag "1", then either an error line, or info, a
						// line count, that many lines, last, server table and address line.
						String status = NetHelper.readLine(is).trim();
						// Trimming lets a status with trailing whitespace or a carriage return
						// still match "1".
						responseOk = status.equals("1");
						if(!responseOk) {
							String err = NetHelper.readLine(is);
							GameScreen.showError(err);
						} else {
							String info = NetHelper.readLine(is);
							
							// A non-numeric count throws, which the outer catch reports as a
							// connection error before the loop retries.
							int lineCount = Integer.parseInt(NetHelper.readLine(is));

							StringBuffer lines = new StringBuffer();

							for(int i=0;i<lineCount;i++) {
								lines.append(NetHelper.readLine(is)).append("\n");
							}
							String last = NetHelper.readLine(is);
							// These appends happen before the version list is parsed, to lists
							// cleared first, so a retry after a parse failure does not repeat them.
							ListStore.entries.removeAllElements();
							addresses.removeAllElements();
							ListStore.entries.addElement(info);
							ListStore.entries.addElement(lines.toString());
							ListStore.entries.addElement(last);
							String serverTable = NetHelper.readLine(is);
							String addressLine = NetHelper.readLine(is);
							// Each comma-separated part is trimmed before it is stored, so spaces
							// around commas are dropped.
							String[] addressParts = NetHelper.split(addressLine, ",");
							for(int i=0;i<addressParts.length;i++) {
								addresses.addElement(addressParts[i].trim());
							}
							GameScreen.pendingScreen = null;
							try{
								String[] servers = NetHelper.split(serverTable, ",");
								GameMidlet.serverNames = new String[servers.length];
								GameMidlet.serverHosts = new String[servers.length];
								GameMidlet.serverPorts = new short[servers.length];
								GameMidlet.serverFlags = new byte[servers.length];
								GameMidlet.serverIds = new int[servers.length];
								for(int i=0;i<servers.length;i++) {
									String c = servers[i].trim();
									// Each entry must read name:host:port:flag. With fewer than
									// four parts, or a port above 32767, it throws and lands in
									// the catch below. "A:h:14444:1" yields port 14444 and flag 1.
									String[] a = NetHelper.split(c, ":");
									GameMidlet.serverNames[i] = a[0];
									GameMidlet.serverHosts[i] = a[1];
									GameMidlet.serverPorts[i] = Short.parseShort(a[2]);
									GameMidlet.serverFlags[i] = Byte.parseByte(a[3]);
									// Ids are simply the entry's position in the table.
									GameMidlet.serverIds[i] = i;
								}
								GameMidlet.applyServerList();
								
								ResourceLoader.load();
								
								GameScreen.initialize();
								GameScreen.loginScreen.start();
								// Ends the loop once resources are loaded and the login screen has
								// started.
								running = false;
							} catch (Exception cv) {
								// running stays true, so the whole exchange is repeated on the
								// next pass.
								GameScreen.showError("Lỗi load danh sách server");
							}
						}
					} finally {
						// Closing in finally releases the socket whether the reply was an error, a
						// parse failure or a success.
						if(client != null) {
							try{ client.close(); } catch (Exception cv) {}
						}
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					// Any connect or read failure is shown, and the loop keeps polling.
					GameScreen.showError("Không thể kết nối tới server");
				}
			} catch (Exception e) {}
		}
	}
}
