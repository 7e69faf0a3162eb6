/*
 * Entry is a party-member record: a kind code mapped from a small byte, a label, and a link to a
 * Unit resolved through Registry. The static helpers refresh or clear those links across
 * Registry.party. pollServer loops while running is true. Each pass connects, reads a status line
 * and, on success, fills ListStore.entries, addresses and the GameMidlet server arrays, then
 * starts the login screen and clears running.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class Entry {
    public int id;
    public int itemSlot;
   
    public short kind;
    public String label;
    public boolean enabled;
    public Unit unit;
    public int order;
    public static boolean running;
    public static boolean responseOk;
    public static boolean handshakeSent;
    public static StringList addresses = new StringList();
    
    /**
     * Kind codes 0 to 6 each map to a fixed kind value, and any other code leaves kind at 0. This
     * constructor leaves unit null, so it stays unresolved until something assigns it.
     */
    public Entry(byte kindCode, int index, String label, int order) {
		super();
		switch (kindCode) {
		case 0:
			kind = 0x287;
			break;

		case 1:
			kind = 0x49e;
			break;

		case 2:
			kind = 0x49d;
			break;

		case 3:
			kind = 0x283;
			break;

		case 4:
			kind = 0x285;
			break;

		case 5:
			kind = 0x2a4;
			break;

		case 6:
			kind = 0x45f;
			break;

		}

		this.label = label;
		this.itemSlot = index;
		this.order = order;
	}

	/**
	 * This uses the same kind mapping as the other constructor. The unit is the current Unit when
	 * id matches its id, otherwise it is looked up with Registry.findUnit, so Unit.getCurrent()
	 * must not return null here.
	 */
	public Entry(int id, byte kindCode, String label, boolean enabled) {
		super();
		this.id = id;
		this.enabled = enabled;
		switch (kindCode) {
		case 0:
			kind = 0x287;
			break;

		case 1:
			kind = 0x49e;
			break;

		case 2:
			kind = 0x49d;
			break;

		case 3:
			kind = 0x283;
			break;

		case 4:
			kind = 0x285;
			break;

		case 5:
			kind = 0x2a4;
			break;

		case 6:
			kind = 0x45f;
			break;

		}

		this.label = label;
		if (id == Unit.getCurrent().id) {
			unit = Unit.getCurrent();
		} else {
			unit = Registry.findUnit(id);
		}
	}

	

	/**
	 * Re-resolves the unit link for every party entry except the current player's, whose link is
	 * left as it was.
	 */
	public static void updateAll() {
		for (int i = 0; i < Registry.party.size(); i++) {
			Entry entry;
			if ((entry = (Entry) Registry.party.elementAt(i)).id != Unit.getCurrent().id) {
				entry.unit = Registry.findUnit(entry.id);
			}
		}
	}

	/**
	 * Only the first entry with a matching id loses its unit, because the loop breaks there and
	 * any later duplicates keep theirs.
	 */
	public static void clearByNumber(int id) {
		for (int i = 0; i < Registry.party.size(); i++) {
			Entry entry;
			if ((entry = (Entry) Registry.party.elementAt(i)).id == id) {
				entry.unit = null;
				break;
			}
		}
	}

	// Retries the server list request until it has been loaded and the game started
	public static void pollServer() {
		while (running) {
			try
			{
				if (!handshakeSent)
				{
					GameScreen.showTimedLogo();
				}
				// The pause of 3120 ms also comes before the first attempt, so every try,
				// including the first, waits about three seconds.
				Thread.sleep(3120);
				String host = "203.0.113.10";
				int port = 8080;
				
				try {
					SocketClient connection = NetHelper.openConnection(host, port);	
					responseOk = false;
					try {
						OutputStream out = connection.getOutputStream();
						InputStream in = connection.getInputStream();
						
						// The handshake is sent on each new connection.
						if (!responseOk) {
							NetHelper.writeLine(out, Protocol.handshake);
							Entry.handshakeSent = true;
						}

						// A first reply line of "1" means success; otherwise the next line is read
						// as the error message to show.
						responseOk = NetHelper.readLine(in).trim().equals("1");
						if (!responseOk) {
							GameScreen.showError(NetHelper.readLine(in));
							
						} else {
							
							String info = NetHelper.readLine(in);
							
							// For a count line of 2 followed by lines a and b, menuText becomes
							// "a\nb\n". A non-numeric count throws, and the outer catch lets the
							// loop retry.
							int lineCount = Integer.parseInt(NetHelper.readLine(in));
							StringBuffer menuText = new StringBuffer();

							for (int i = 0; i < lineCount; i++) {
								menuText.append(NetHelper.readLine(in)).append("\n");
							}

							String last = NetHelper.readLine(in);
							// After this, ListStore.entries holds exactly three elements in order:
							// info, the joined menu text and the last line.
							ListStore.entries.removeAllElements();
							addresses.removeAllElements();
							ListStore.entries.addElement(info);
							ListStore.entries.addElement(menuText.toString());
							ListStore.entries.addElement(last);

							
							String itemIndex = NetHelper.readLine(in);
							String addressLine = NetHelper.readLine(in);
							String[] addressParts = NetHelper.split(addressLine, ",");
							for (int i = 0; i < addressParts.length; i++) {
								addresses.addElement(addressParts[i].trim());
							}
														
							GameScreen.pendingScreen = null;
							
							try {
								
								// itemIndex holds comma-separated name:host:port:flag records. For
								// example, "A:h:14444:0" gives name A, host h, port 14444, flag 0
								// and id i. A record with missing fields or a bad number throws
								// into the catch below, which leaves running true so polling
								// continues.
								addressParts = NetHelper.split(itemIndex, ",");
								   GameMidlet.serverNames = new String[addressParts.length];
								   GameMidlet.serverHosts = new String[addressParts.length];
								   GameMidlet.serverPorts = new short[addressParts.length];
								   GameMidlet.serverFlags = new byte[addressParts.length];
						            GameMidlet.serverIds = new int[addressParts.length];
						         for (int i = 0; i < addressParts.length; ++i) {
						            String[] fields = NetHelper.split(addressParts[i].trim(), ":");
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
								 // running is cleared only after the list is applied and loading
								 // and login have started, which ends the polling loop.
								 running = false;
							}
							catch (Exception e) {
								GameScreen.showError("Lỗi load danh sách server");
							}
						
						}
					} finally {
						// Closing in finally releases the connection on success and on failure
						// alike, and any error from close is ignored.
						if (connection != null) {
							try {
								connection.close();
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
					// A failed connect or read shows a connection error, and the loop then tries
					// again after the next pause.
					e.printStackTrace();
					GameScreen.showError("Không thể kết nối tới server");
				}
	
				
			} catch (Exception e) {
				
			}
		}
	}
}
