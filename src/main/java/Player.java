/*
 * Holds a player's position and movement check, plus a static routine that keeps contacting a
 * fixed server until it sends a startup payload. The constructor picks a shared blocking candidate
 * from Registry.monsters, and canMove checks it along with the map bounds. connectAndLoad reads
 * line-based replies into ListStore.entries, addresses and the GameMidlet server arrays, then
 * hands off to loading and the login screen.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class Player {
	public int originY;
	public int originX;
	public int tickCount;
	public byte speed;
	public int slotIndex;
	public static Candidate activeBlock;
	public static boolean running = false;
	public static boolean responseOk;
	public static StringList addresses = new StringList();
	public static boolean handshakeSent;

	/**
	 * Movement is refused outside the map rectangle, whose bottom edge is given 30 extra units, or
	 * while the shared activeBlock is in state 8.
	 */
	public final boolean canMove() {
		if (originX < Registry.mapLeft) {
			return false;
		}
		if (originX > Registry.mapLeft + Registry.mapWidth) {
			return false;
		}
		if (originY < Registry.mapTop) {
			return false;
		}
		if (originY > Registry.mapTop + Registry.mapHeight + 30) {
			return false;
		}

		if (activeBlock != null) {
			if (activeBlock.state == 8) {
				return false;
			}
		}
		return true;
	}

	/**
	 * activeBlock is static, so each new Player rescans the monsters; the last one of kind 202
	 * wins, and if none matches, the previous value stays.
	 */
	public Player(int x, int y) {
		tickCount = 0;
		speed = 0;
		originX = x;
		originY = y;
		for (int i = 0; i < Registry.monsters.size(); i++) {
			Candidate candidate;
			candidate = (Candidate) Registry.monsters.elementAt(i);
			if (candidate.kind == 202) {
				activeBlock = candidate;
			}
		}
	}

	public static void connectAndLoad() {
		while (running) {
			try {
				if (!handshakeSent) {
					GameScreen.showTimedLogo();
				}
				// Every attempt, the first included, waits 3120 ms; an interrupt here falls into
				// the outer catch and the loop tries again.
				Thread.sleep(3120L);

				String host = "203.0.113.10";
				int port = 8080;
				try {
					SocketClient socket = NetHelper.openConnection(host, port);
					responseOk = false;
					try {
						OutputStream out = socket.getOutputStream();
						InputStream input = socket.getInputStream();
						// The handshake is sent again on each attempt.
						if (!responseOk) {
							NetHelper.writeLine(out, Protocol.handshake);
							handshakeSent = true;
						}
						// first reply line is "1" when the server accepts the client
						responseOk = NetHelper.readLine(input).trim()
								.equals("1");
						// On rejection the next line carries the message shown to the user, and
						// running stays true, so the exchange repeats.
						if (!responseOk) {
							GameScreen.showError(NetHelper.readLine(input));
						} else {
							String info = NetHelper.readLine(input);
							int count = Integer.parseInt(NetHelper.readLine(input));
							StringBuffer text = new StringBuffer();
							for (int n = 0; n < count; n++) {
								text.append(NetHelper.readLine(input)).append("\n");
							}
							String last = NetHelper.readLine(input);
							// Both lists are cleared first, so ListStore.entries ends up holding
							// exactly info, the joined text and the last line, in that order.
							ListStore.entries.removeAllElements();
							addresses.removeAllElements();
							ListStore.entries.addElement(info);
							ListStore.entries.addElement(text.toString());
							ListStore.entries.addElement(last);

							String serverTable = NetHelper.readLine(input);
							String[] parts = NetHelper.split(NetHelper.readLine(input), ",");
							for (int k = 0; k < parts.length; k++) {
								addresses.addElement(parts[k].trim());
							}
							GameScreen.pendingScreen = null;
							try {
								// each entry has the form name:value:short:byte
								String[] entries = NetHelper.split(serverTable, ",");
								GameMidlet.serverNames = new String[entries.length];
								GameMidlet.serverHosts = new String[entries.length];
								GameMidlet.serverPorts = new short[entries.length];
								GameMidlet.serverFlags = new byte[entries.length];
								GameMidlet.serverIds = new int[entries.length];
								int idx = 0;
								while (idx < entries.length) {
									String[] fields = NetHelper.split(entries[idx].trim(), ":");
									GameMidlet.serverNames[idx] = fields[0];
									GameMidlet.serverHosts[idx] = fields[1];
									GameMidlet.serverPorts[idx] = Short.parseShort(fields[2]);
									GameMidlet.serverFlags[idx] = Byte.parseByte(fields[3]);
									// The index is evaluated before idx++, so each id equals its
									// position: entry 0 gets id 0 and idx becomes 1.
									GameMidlet.serverIds[idx] = idx++;
								}
								GameMidlet.applyServerList();
								ResourceLoader.load();
								GameScreen.initialize();
								GameScreen.loginScreen.start();
								// Clearing running ends the loop once this attempt finishes.
								running = false;
							} catch (Exception e) {
								// A malformed entry, such as one with fewer than four fields,
								// lands here with running still true, so the connection is
								// retried.
								GameScreen.showError("Lỗi load danh sách server");
							}
						}
					} finally {
						if (socket != null) {
							try {
								socket.close();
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
}
