import java.io.InputStream;
import java.io.OutputStream;

public final class ServerListLoader18{

	public static StringList entries = new StringList();

	public static boolean loaded;
	public static boolean loading;
	public static boolean compressed;

	public short[] shortCodes;
	public short[] shortCodesBackup;

	public byte[] byteCodes;
	public byte[] byteCodesBackup;
	public byte[] byteCodesAlt;

	public static void pollServerLoop() {
		while (loading) {
			try {
				if (!loaded) {
					GameScreen.showTimedLogo();
				}

				Thread.sleep(3120L);

				String host = "203.0.113.10";
				int port = 8080;

				try {
					SocketClient connection = ServerConnector13.openConnection(host, port);

					OutputStream out = null;
					InputStream in = null;

					try {
						out = connection.getOutputStream();
						in = connection.getInputStream();

						if (!compressed) {
							ServerConnector13.writeLine(out, Protocol.handshake);
							loaded = true;
						}

						// "1" means the server sent the list; anything else is followed by an error message
						String statusLine = ServerConnector13.readLine(in);
						// This flag carries over to the next pass, so the handshake is sent only
						// while the last status was not "1".
						compressed = statusLine.trim().equals("1");

						if (!compressed) {
							String errorMessage = ServerConnector13.readLine(in);
							GameScreen.showError(errorMessage);
						} else {
							String dataRaw = ServerConnector13.readLine(in);
							int compressedSize = Integer.parseInt(ServerConnector13.readLine(in));

							StringBuffer compressedData = new StringBuffer();
							// The count line gives how many following lines make up the data; each
							// is kept with a trailing "\n".
							for (int i = 0; i < compressedSize; i++) {
								compressedData.append(ServerConnector13.readLine(in)).append("\n");
							}

							String md5 = ServerConnector13.readLine(in);

							// These three elements are appended on every successful status,
							// including retries after a failed parse, as are the ids below.
							ListStore.squareIndexPairs.addElement(dataRaw);
							ListStore.squareIndexPairs.addElement(compressedData.toString());
							ListStore.squareIndexPairs.addElement(md5);

							String gamesRaw = ServerConnector13.readLine(in);
							String[] gameIds = StringUtil.split(ServerConnector13.readLine(in), ",");
							for (int i = 0; i < gameIds.length; i++) {
								entries.addElement(gameIds[i].trim());
							}

							GameScreen.pendingScreen = null;

							try {
								// each entry is "name:value:code:flag"
								String[] entries = StringUtil.split(gamesRaw, ",");
								GameMidlet.names = new String[entries.length];
								GameMidlet.values = new String[entries.length];
								GameMidlet.codes = new short[entries.length];
								GameMidlet.flags = new byte[entries.length];
								GameMidlet.indexes = new int[entries.length];

								// Each entry needs four fields, with a code in -32768..32767 and a
								// flag in -128..127; otherwise the catch below shows an error and
								// the loop retries.
								for (int i = 0; i < entries.length; i++) {
									String[] parts = StringUtil.split(entries[i].trim(), ":");
									GameMidlet.names[i] = parts[0];
									GameMidlet.values[i] = parts[1];
									GameMidlet.codes[i] = Short.parseShort(parts[2]);
									GameMidlet.flags[i] = Byte.parseByte(parts[3]);
									GameMidlet.indexes[i] = i;
								}

								GameMidlet.init();
								ResourceLoader.load();
								GameScreen.initialize();
								GameScreen.gameState.start();
								// This is the only exit from the loop, so any failure retries
								// after the 3120 ms wait.
								loading = false;
							} catch (Exception e) {
								GameScreen.showError("Lỗi load danh sách server");
							}
						}
					} finally {
						if (connection != null) {
							try {
								connection.close2();
							} catch (Exception ignore) {
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					GameScreen.showError("Không thể kết nối tới server");
				}
			} catch (Exception ignore) {
			}
		}
	}
}
