/*
 * Queued map effects live in the shared ConnectionLoader.mapEffects vector: each per-tick update
 * advances the entry's animation frame and removes it once its repeats or time run out, and paint
 * draws the current frame at a fixed origin or at a followed unit. The static serverLoop retries a
 * fixed host about every 3.1 seconds until a reply starting with "1" is parsed into
 * ListStore.entries, addresses and the GameMidlet server arrays. It then loads resources, starts
 * the login screen and clears running.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerSyncQueue extends ConnectionLoader {
	private ServerConnector6 pool;
	private int frame;
	private int originX;
	private int originY;
	/**
	 * Multiplies each frame's dx, so -1 mirrors the horizontal offset; paint passes 0 to Drawer
	 * when this is 1 and 2 otherwise.
	 */
	private int stride = 1;
	private Unit target;
	/**
	 * Repeat count for untimed entries: it drops by one each time the frames wrap, so 0 or 1 both
	 * mean a single pass.
	 */
	private short priority = 0;
	/**
	 * Nonzero switches update to timed mode, where frames loop until the clock passes this
	 * millisecond value.
	 */
	private long expiresAt = 0;
	
	public static boolean running;
	public static boolean responseOk;
	public static StringList addresses = new StringList();
	public static boolean handshakeSent;
	
	public static void enqueue(int index, int x, int y, int priority) {
		ServerSyncQueue entry = new ServerSyncQueue();
		entry.pool = Registry.effectPools[index];
		entry.originX = x;
		entry.originY = y;
		entry.priority = (short) priority;
		ConnectionLoader.mapEffects.addElement(entry);
	}
	public static void enqueueWithFlag(int index, int x, int y, int priority, byte flag) {
		ServerSyncQueue entry = new ServerSyncQueue();
		entry.pool = Registry.effectPools[index];
		entry.originX = x;
		entry.originY = y;
		entry.priority = (short) priority;
		entry.stride = flag;
		ConnectionLoader.mapEffects.addElement(entry);
	}
	
	public static void enqueueTargeted(int index, Unit unit, int priority) {
		ServerSyncQueue entry = new ServerSyncQueue();
		entry.pool = Registry.effectPools[index];
		entry.target = unit;
		entry.priority = (short) priority;
		ConnectionLoader.mapEffects.addElement(entry);
	}
	public static void enqueueTimed(int index, Unit unit, int delaySeconds) {
		ServerSyncQueue entry = new ServerSyncQueue();
		entry.pool = Registry.effectPools[index];
		entry.target = unit;
		// The seconds are multiplied in int arithmetic before widening; 5 gives 5000 ms from now.
		entry.expiresAt = System.currentTimeMillis() + delaySeconds * 1000;
		ConnectionLoader.mapEffects.addElement(entry);
	}
	
	public final void paint(ScaledGraphics g) {
		// Copying the unit's position every paint keeps the effect attached as it moves; originX
		// and originY keep the last position.
		if (target != null) {
			originX = target.x;
			originY = target.y;
		}
		// Example: originX 100, dx 10, stride -1 gives x 90.
		int x = originX + pool.frames[frame].dx * stride;
		int y = originY + pool.frames[frame].dy;
		if (GameScreen.isInBounds(x, y)) {
			Drawer.draw(g, pool.frames[frame].icon, x, y, stride == 1 ? 0 : 2, 3);
		}
	}
	public final void update() {
		if (expiresAt != 0) {
			frame++;
			if (frame >= pool.frames.length) {
				frame = 0;
			}
			long elapsed = System.currentTimeMillis() - expiresAt;
			if (elapsed > 0) {
				// Effects whose pool timeout is 120 clear GameScreen.busy as they end.
				if (pool.timeout == 120) {
					GameScreen.busy = false;
				}
				ConnectionLoader.mapEffects.removeElement(this);
			}
		} else {
			frame++;
			if (frame >= pool.frames.length) {
				priority--;
				if (priority <= 0) {
					if (pool.timeout == 120) {
						GameScreen.busy = false;
					}
					ConnectionLoader.mapEffects.removeElement(this);
				} else {
					frame = 0;
				}
			}
		}
		// Every 11th frame, an effect is dropped if its unit is no longer in Registry.units;
		// Unit.none() is exempt.
		if (GameScreen.frameCounter % 11 == 0 && target != null && target != Unit.none() && !Registry.units.contains(target)) {
			ConnectionLoader.mapEffects.removeElement(this);
		}
	}

	public static void serverLoop() {
		while (running) {
			try {
				// The logo shows on each attempt until a handshake has first been sent.
				if (!handshakeSent) {
					GameScreen.showTimedLogo();
				}
				Thread.sleep(3120L);
				String host = "203.0.113.10";
				int port = 8080;
				try {
					SocketClient socket = NetHelper.openConnection(host, port);
					responseOk = false;
					try {
						OutputStream out = socket.getOutputStream();
						InputStream in = socket.getInputStream();
						// responseOk is set false just above, so the handshake is written on every
						// connection.
						if (!responseOk) {
							NetHelper.writeLine(out, Protocol.handshake);
							handshakeSent = true;
						}
						// A first line of "1" means success; otherwise the next line is shown as
						// the error text.
						responseOk = NetHelper.readLine(in).trim().equals("1");
						if (!responseOk) {
							GameScreen.showError(NetHelper.readLine(in));
						} else {
							String info = NetHelper.readLine(in);
							// A non-numeric count throws and reaches the outer catch, which shows
							// the connection error.
							int count = Integer.parseInt(NetHelper.readLine(in));
							StringBuffer buffer = new StringBuffer();
							for (int j = 0; j < count; j++) {
								buffer.append(NetHelper.readLine(in)).append("\n");
							}
							// ListStore.entries gets three elements per record, in the order name,
							// joined lines, then last.
							String last = NetHelper.readLine(in);
							ListStore.entries.removeAllElements();
							addresses.removeAllElements();
							ListStore.entries.addElement(info);
							ListStore.entries.addElement(buffer.toString());
							ListStore.entries.addElement(last);
							String serverTable = NetHelper.readLine(in);
							String[] addressParts = NetHelper.split(NetHelper.readLine(in), ",");
							for (int k = 0; k < addressParts.length; k++) {
								addresses.addElement(addressParts[k].trim());
							}
							GameScreen.pendingScreen = null;
							try {
								// each server entry is "name:value:short:byte", entries separated by commas
								String[] servers = NetHelper.split(serverTable, ",");
								GameMidlet.serverNames = new String[servers.length];
								GameMidlet.serverHosts = new String[servers.length];
								GameMidlet.serverPorts = new short[servers.length];
								GameMidlet.serverFlags = new byte[servers.length];
								GameMidlet.serverIds = new int[servers.length];
								for (int i = 0; i < servers.length; i++) {
									// Example: "A:h:1234:0" gives name A, host h, port 1234, flag
									// 0; a missing or out-of-range field throws into the
									// server-list error below.
									String[] fields = NetHelper.split(servers[i].trim(), ":");
									GameMidlet.serverNames[i] = fields[0];
									GameMidlet.serverHosts[i] = fields[1];
									GameMidlet.serverPorts[i] = Short.parseShort(fields[2]);
									GameMidlet.serverFlags[i] = Byte.parseByte(fields[3]);
									GameMidlet.serverIds[i] = i;
								}
								GameMidlet.applyServerList();
								ResourceLoader.load();
								GameScreen.initialize();
								GameScreen.loginScreen.start();
								// Only reached after the list, resources and login screen all
								// succeed; any failure leaves running set, so the loop sleeps and
								// retries.
								running = false;
							} catch (Exception e) {
								GameScreen.showError("Lỗi load danh sách server");
							}
						}
					} finally {
						// Closing in finally releases the socket on success, error reply and
						// exception alike.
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
