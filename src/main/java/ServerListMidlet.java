/*
 * Polls a server-list endpoint over a socket until a reply parses, then fills the shared server
 * tables and moves to the login screen. fetchServerList loops while running is true, waiting about
 * three seconds per attempt, sending the handshake line and reading a fixed sequence of reply
 * lines. On success it rewrites ListStore.entries, addresses and the GameMidlet server arrays,
 * then clears running to end the loop. onResume counts its calls in ticks and, from the seventh
 * call on, starts the login screen if a language is set or the language screen otherwise.
 */
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListMidlet extends GameScreen2 {

	public static int ticks;

	public static boolean running;

	public static boolean responseOk;

	/**
	 * Trimmed addresses from the last successful reply, replaced on each success.
	 */
	public static StringList addresses;

	/**
	 * Set once a handshake has been written; until then each pass shows the timed logo before
	 * waiting.
	 */
	public static boolean handshakeSent;

	static {
		addresses = new StringList();
	}

	public final void onResume() {
		if (ServerListMidlet.ticks > 5) {
			// A negative language index is taken as no language chosen, so the language screen is
			// shown instead of login.
			if (GameSettings.getLanguageIndex() >= 0) {
				GameScreen.initialize();
				GameScreen.loginScreen.start();
			} else {
				GameScreen.initialize();
				GameScreen.languageScreen.start();
			}
		}
		ServerListMidlet.ticks++;
	}

	public static void fetchServerList() {
		// The caller must set running to true before calling, or this returns at once.
		while (ServerListMidlet.running) {
			try {
				if (!ServerListMidlet.handshakeSent) {
					GameScreen.showTimedLogo();
				}

				Thread.sleep(3120L);
				String hostName = "203.0.113.10";
				int port = 8080;
				try {
					SocketClient connection = NetHelper.openConnection(hostName, port);
					ServerListMidlet.responseOk = false;
					try {
						OutputStream outputStream = connection.getOutputStream();
						InputStream inputStream = connection.getInputStream();
						if (!ServerListMidlet.responseOk) {
							NetHelper.writeLine(outputStream, Protocol.handshake);
							ServerListMidlet.handshakeSent = true;
						}

						// Reply: status "1", notice lines, host list, then remote addresses
						ServerListMidlet.responseOk = NetHelper.readLine(inputStream).trim().equals("1");
						if (!ServerListMidlet.responseOk) {
							String errorMessage = NetHelper.readLine(inputStream);
							GameScreen.showError(errorMessage);
						} else {
							String info = NetHelper.readLine(inputStream);
							// Gives how many notice lines follow; a non-numeric value throws and
							// is reported through the outer catch as a connection failure.
							int lines = Integer.parseInt(NetHelper.readLine(inputStream));
							StringBuffer text = new StringBuffer();

							for (int i = 0; i < lines; ++i) {
								text.append(NetHelper.readLine(inputStream)).append("\n");
							}

							String last = NetHelper.readLine(inputStream);
							ListStore.entries.removeAllElements();
							ServerListMidlet.addresses.removeAllElements();
							ListStore.entries.addElement(info);
							ListStore.entries.addElement(text.toString());
							ListStore.entries.addElement(last);
							String serverTable = NetHelper.readLine(inputStream);
							String addressLine = NetHelper.readLine(inputStream);
							String[] addressArray = NetHelper.split(addressLine, ",");

							for (int i = 0; i < addressArray.length; ++i) {
								// Addresses and the ListStore entries are cleared first, so a retried
								// pass does not add its lines again.
								ServerListMidlet.addresses.addElement(addressArray[i].trim());
							}

							GameScreen.pendingScreen = null;
							try {
								String[] serverEntries = NetHelper.split(serverTable, ",");
								GameMidlet.serverNames = new String[serverEntries.length];
								GameMidlet.serverHosts = new String[serverEntries.length];
								GameMidlet.serverPorts = new short[serverEntries.length];
								GameMidlet.serverFlags = new byte[serverEntries.length];
								GameMidlet.serverIds = new int[serverEntries.length];

								for (int i = 0; i < serverEntries.length; ++i) {
									// Each entry is name:host:port:flags, so "s1:h:80:1" gives
									// name s1, host h, port 80 and flag 1; a missing part or a
									// port above 32767 throws and the load error is shown.
									String[] parts = NetHelper.split(serverEntries[i].trim(), ":");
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
								// Cleared only after the screens start, so a failure above leaves
								// the loop running for another attempt.
								ServerListMidlet.running = false;
							} catch (Exception e) {
								GameScreen.showError("Lỗi load danh sách server");
							}
						}
					} finally {
						if (connection != null) {
							try {
								connection.close();
							} catch (Exception e) {
								;
							}
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
					GameScreen.showError("Không thể kết nối tới server");
				}
			} catch (Exception e) {
				// Catches the interrupted sleep and anything else, so the loop keeps retrying.
				;
			}
		}

	}
}
