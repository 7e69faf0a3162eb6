import java.io.InputStream;
import java.io.OutputStream;

/**
 * Polls one fixed host for the server list and retries every pass until running is cleared.
 */
public final class ServerListMidlet extends GameScreen2 {

	public static int retryCount;

	public static boolean running;

	public static boolean serverListOk;

	public static StringVector serverAddresses;

	public static boolean handshakeSent;

	static {
		serverAddresses = new StringVector();
	}

	public final void onResume() {
		// The check comes before the increment, so screens start from the seventh resume on, and
		// on every resume after that.
		if (ServerListMidlet.retryCount > 5) {
			if (MenuScreen.getLanguageIndex() >= 0) {
				ScreenManager.initialize();
				ScreenManager.gameState.start();
			} else {
				ScreenManager.initialize();
				ScreenManager.spriteSet.start();
			}
		}
		ServerListMidlet.retryCount++;
	}

	public static void fetchServerList() {
		while (ServerListMidlet.running) {
			try {
				if (!ServerListMidlet.handshakeSent) {
					ScreenManager.updateFrameCounter();
				}

				// The wait comes before every attempt, including the first.
				Thread.sleep(3120L);
				String hostName = "203.0.113.10";
				int port = 8080;
				try {
					NetConnection connection = NetUtil.openConnection(hostName, port);
					Object reader = null;
					try {
						OutputStream outputStream = connection.getOutputStream();
						InputStream inputStream = connection.getInputStream();
						if (!ServerListMidlet.serverListOk) {
							NetUtil.writeLine(outputStream, ClientConfig.handshake);
							ServerListMidlet.handshakeSent = true;
						}

						// Reply: status "1", notice lines, host list, then remote addresses
						ServerListMidlet.serverListOk = NetUtil.readLine(inputStream).trim().equals("1");
						if (!ServerListMidlet.serverListOk) {
							String errorMessage = NetUtil.readLine(inputStream);
							ScreenManager.showError(errorMessage);
						} else {
							String infoLine1 = NetUtil.readLine(inputStream);
							int lines = Integer.parseInt(NetUtil.readLine(inputStream));
							StringBuffer text = new StringBuffer();

							for (int i = 0; i < lines; ++i) {
								text.append(NetUtil.readLine(inputStream)).append("\n");
							}

							String infoLine3 = NetUtil.readLine(inputStream);
							InfoStore.records.addElement(infoLine1);
							InfoStore.records.addElement(text.toString());
							InfoStore.records.addElement(infoLine3);
							String hostsLine = NetUtil.readLine(inputStream);
							String remoteServers = NetUtil.readLine(inputStream);
							String[] addressArray = StringUtil.split(remoteServers, ",");

							for (int i = 0; i < addressArray.length; ++i) {
								// Addresses and the InfoStore records are only appended, never
								// cleared here, so every retried pass adds its lines again.
								ServerListMidlet.serverAddresses.addElement(addressArray[i].trim());
							}

							ScreenManager.pendingScreen = null;
							try {
								String[] serverEntries = StringUtil.split(hostsLine, ",");
								GameMidlet.hostNames = new String[serverEntries.length];
								GameMidlet.hostAddresses = new String[serverEntries.length];
								GameMidlet.hostPorts = new short[serverEntries.length];
								GameMidlet.hostFlags = new byte[serverEntries.length];
								GameMidlet.idList = new int[serverEntries.length];

								for (int i = 0; i < serverEntries.length; ++i) {
									// Each entry must be name:address:port:flags. A missing part,
									// a port above 32767 or a flag outside the byte range throws
									// here. The loop then keeps running and the whole reply is
									// read again.
									String[] parts = StringUtil.split(serverEntries[i].trim(), ":");
									GameMidlet.hostNames[i] = parts[0];
									GameMidlet.hostAddresses[i] = parts[1];
									GameMidlet.hostPorts[i] = Short.parseShort(parts[2]);
									GameMidlet.hostFlags[i] = Byte.parseByte(parts[3]);
									GameMidlet.idList[i] = i;
								}

								GameMidlet.applyHosts();
								ResourceLoader.loadResources();
								ScreenManager.initialize();
								ScreenManager.gameState.start();
								// The only exit from the loop, reached after the hosts are applied
								// and the screens start.
								ServerListMidlet.running = false;
							} catch (Exception e) {
								ScreenManager.showError("Lỗi load danh sách server");
							}
						}
					} finally {
						if (connection != null) {
							try {
								connection.close2();
							} catch (Exception e) {
								;
							}
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
					ScreenManager.showError("Không thể kết nối tới server");
				}
			} catch (Exception e) {
				// A Thread.sleep interruption is ignored and the loop continues.
				;
			}
		}

	}
}
