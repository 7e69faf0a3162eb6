/*
 * Shows speech-bubble text pages above a unit, and runs a startup loop that fetches a server list
 * over the network. appendText splits the text and builds pages with createPage, which registers
 * each page in ConnectionLoader.mapEffects and makes it the owner's bubble. update then follows
 * the owner, counts down and removes the page, while paint draws the box and the wrapped lines.
 * For multi-line text, handle reacts to command 8000 by replacing the static current page with a
 * page for the next line. runNetworkLoop keeps connecting while running is set, stores the reply
 * in ListStore, addresses and GameMidlet's server arrays, and clears running once setup succeeds.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class TextPage extends ConnectionLoader implements ResponseCallback {
	/**
	 * Bubble width in pixels. createPage sets it to 64 for lines under 10 characters, or to 128 on
	 * a 128-wide screen, and that check runs last, so it wins.
	 */
	private int width = 100;
	private int ticksLeft;
	private int rise;
	private String[] lines;
	private int baseX;
	private int baseY;
	private int ownerHeight;
	private Unit owner;
	private boolean loaded = false;
	private int currentIndex;
	private String[] wrappedLines;
	public ServerConnector3 nextPage;
	/**
	 * The page of the multi-line sequence being stepped through. Single-line calls to appendText
	 * leave it unchanged, and handle sets it to null after the last line.
	 */
	public static TextPage current;
	public static boolean running = false;
	public static boolean responseOk = false;
	public static StringList addresses = new StringList();
	public static boolean handshakeSent = false;

	public static void appendText(String text, int type, Unit u) {
		String[] lines = TrigMath.split(text, "\n", 0);
		if (lines.length == 1) {
			createPage(lines[0], 1000, u);
		} else {
			// Multi-line text is shown one line per page, advanced by the "next" command
			current = createPage(lines[0], 1000, u);
			current.currentIndex = 0;
			current.lines = lines;
			current.nextPage = new ServerConnector3(ButtonLabels.nextLabel, current, 8000, null);
		}
	}

	public static TextPage createPage(String line, int lifetime, Unit owner) {
		TextPage textpage = new TextPage();
		if (line.length() < 10) {
			textpage.width = 64;
		}
		if (GameScreen.screenWidth == 128) {
			textpage.width = 128;
		}
		// Text is wrapped 10 px narrower than the box so it keeps a margin inside the border.
		textpage.wrappedLines = TextRenderer.normal.wrapText(line, textpage.width - 10);
		textpage.ticksLeft = lifetime;
		textpage.owner = owner;
		// The start position is copied here so paint has an anchor before the first update.
		// ownerHeight stays 0 until then.
		textpage.baseX = owner.x;
		textpage.baseY = owner.y;
		// Replacing the owner's bubble makes any older page for this owner remove itself on its
		// next update.
		owner.bubble = textpage;
		textpage.rise = 7;
		ConnectionLoader.mapEffects.addElement(textpage);
		return textpage;
	}

	public final void update() {
		if (owner != null) {
			baseX = owner.x;
			baseY = owner.y;
			// The extra 10 px lifts the bubble above the owner's top.
			ownerHeight = owner.height + 10;
		}

		// ticksLeft is the page's remaining lifetime in calls. It reaches 0 and then stops.
		if (ticksLeft > 0) {
			--ticksLeft;
		}

		// rise starts at 7 and is added to every y. The bubble is drawn 6 px lower at
		// first and rises one pixel per call until it rests at 1.
		if (rise > 1) {
			--rise;
		}

		// Remove once the owner shows another page, no page at all, or the time has run out
		if (
			owner != null
			&& owner.bubble != null
			&& owner.bubble != this
			|| owner
			!= null
			&& owner.bubble == null
			|| ticksLeft == 0) {
			ConnectionLoader.topEffects.removeElement(this);
			ConnectionLoader.mapEffects.removeElement(this);
		}
	}

	/**
	 * Each text line is 12 px tall and the box is one row taller than the text. With 2 lines the
	 * fill is 37 px high, and its top is 34 px above y - ownerHeight - 15 + rise.
	 */
	public final void paint(ScaledGraphics g) {
		int x = baseX;
		int y = baseY;
		g.setColor(16777215);
		g.fillRoundRect(
			x - width / 2 - 1,
			y - ownerHeight - 15 + rise - wrappedLines.length * 12 - 10,
			width + 2,
			(wrappedLines.length + 1) * 12 + 1,
			12,
			12);
		g.setColor(0);
		g.drawRoundRect(
			x - width / 2 - 1,
			y - ownerHeight - 15 + rise - wrappedLines.length * 12 - 10,
			width + 1,
			(wrappedLines.length + 1) * 12,
			12,
			12);
		// Drawn at anchor + 2, just inside the bottom of the fill, which ends 3 px below the
		// anchor y - ownerHeight - 15 + rise.
		Drawer.draw(g, 941, x - 3, y - ownerHeight - 15 + rise + 2, 0, 17);

		for (int i = 0;
			i
			< wrappedLines.length;
			++i) {
			TextRenderer.normal.drawString(
				g,
				wrappedLines[i],
				x,
				y
				- ownerHeight
				- 15
				+ rise
				+ i * 12
				- wrappedLines.length
				* 12
				- 4,
				2);
		}

	}

	public final void handle(int command, Object data) {
		if (command == 8000) {
			// Reads the static current rather than this, so stepping always continues the latest
			// sequence.
			int index = current.currentIndex;
			index++;
			if (index >= current.lines.length) {
				// Clearing the bubble makes the shown page remove itself on its next update.
				current.owner.bubble = null;
				current = null;
			} else {
				// The new page inherits the remaining ticksLeft, so the whole sequence shares one
				// lifetime. It also reuses the same nextPage.
				TextPage page = createPage(current.lines[index], current.ticksLeft, current.owner);
				page.currentIndex = index;
				page.lines = current.lines;
				page.nextPage = current.nextPage;
				current = page;
			}
		}
	}

	public static void runNetworkLoop() {
		while (running) {
			try {
				if (!handshakeSent) {
					GameScreen.showTimedLogo();
				}

				// The wait comes before every attempt, including the first.
				Thread.sleep(3120L);
				String host = "203.0.113.10";
				int port = 8080;
				try {
					SocketClient conn = NetHelper.openConnection(host, port);
					// responseOk is reset to false just before the check, so the handshake is
					// written on every connection.
					responseOk = false;

					try {
						OutputStream out = conn.getOutputStream();
						InputStream in = conn.getInputStream();
						if (!responseOk) {
							NetHelper.writeLine(out, Protocol.handshake);
							handshakeSent = true;
						}

						// A first reply line of "1" means success. Otherwise the next line is
						// shown as the error text.
						responseOk = NetHelper.readLine(in).trim().equals("1");
						if (!responseOk) {
							String error = NetHelper.readLine(in);
							GameScreen.showError(error);
						} else {
							String info = NetHelper.readLine(in);
							// A malformed count throws to the outer catch, which shows the
							// connection error.
							int lineCount = Integer.parseInt(NetHelper.readLine(in));
							StringBuffer buffer = new StringBuffer();

							for (int i = 0; i < lineCount; ++i) {
								buffer.append(NetHelper.readLine(in)).append("\n");
							}

							String last = NetHelper.readLine(in);
							// ListStore ends up with three entries in order: info, the counted
							// lines each followed by a newline, then last.
							ListStore.entries.removeAllElements();
							addresses.removeAllElements();
							ListStore.entries.addElement(info);
							ListStore.entries.addElement(buffer.toString());
							ListStore.entries.addElement(last);
							String serverTable = NetHelper.readLine(in);
							String addressLine = NetHelper.readLine(in);
							String[] tokens = NetHelper.split(addressLine, ",");

							for (int i1 = 0; i1 < tokens.length; ++i1) {
								addresses.addElement(tokens[i1].trim());
							}

							GameScreen.pendingScreen = null;

							try {
								// Each entry has the form key:value:short:byte
								String[] servers = NetHelper.split(serverTable, ",");
								GameMidlet.serverNames = new String[servers.length];
								GameMidlet.serverHosts = new String[servers.length];
								GameMidlet.serverPorts = new short[servers.length];
								GameMidlet.serverFlags = new byte[servers.length];
								GameMidlet.serverIds = new int[servers.length];

								for (int i = 0; i < servers.length; ++i) {
									// Each entry needs four parts. A short entry or a bad number
									// throws into the catch below, and running stays true, so the
									// loop tries again.
									String[] parts = NetHelper.split(servers[i].trim(), ":");
									GameMidlet.serverNames[i] = parts[0];
									GameMidlet.serverHosts[i] = parts[1];
									GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
									GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
									GameMidlet.serverIds[i] = i;
								}

								GameMidlet.applyServerList();
								ResourceLoader.load();
								GameScreen.initialize();
								GameScreen.loginScreen.start();
								// Stops the loop only after every setup step has returned.
								running = false;
							} catch (Exception e) {
								GameScreen.showError("Lỗi load danh sách server");
							}
						}
					} finally {
						if (conn != null) {
							try {
								// Errors from close are ignored so they cannot hide the outcome of
								// the exchange.
								conn.close();
							} catch (Exception e) {
							}
						}

					}
				} catch (Exception e) {
					// Connection and read failures are reported, and the loop retries on its next
					// pass.
					e.printStackTrace();
					GameScreen.showError("Không thể kết nối tới server");
				}
			} catch (Exception e) {
			}
		}

	}
}
