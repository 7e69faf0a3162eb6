/*
 * Static helpers for random numbers, reading length-prefixed byte blocks and UTF-8 text lines,
 * string splitting and number or duration formatting, plus a loop that fetches the server list.
 * loadServerList uses writeLine, readLine and split to talk to one host and stores the results in
 * addresses, ListStore.entries and the GameMidlet server arrays. It repeats while running is true
 * and clears running itself only after a list has been parsed and the login screen started. The
 * static flags are shared with any thread that calls these methods.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public final class NetHelper {

	private static Random random = new Random();
	
	/**
	 * Keeps loadServerList retrying; it must be set true before that loop is entered, or the
	 * method returns at once.
	 */
	public static boolean running;

	/**
	 * True only after the latest server reply began with "1"; reset to false on each new
	 * connection.
	 */
	public static boolean responseOk;

	/**
	 * Holds the trimmed entries of the comma-separated address line from the last good reply;
	 * cleared before each refill.
	 */
	public static StringList addresses = new StringList();

	/**
	 * Once set, stays set, so the timed logo is shown only on passes before the first handshake.
	 */
	public static boolean handshakeSent;

	/** Set while the player is in the game: a dropped session is then logged in again. */
	public static boolean relogin;

	public static int nextInt(int bound) {
		return random.nextInt(bound);
	}

	public static int randomOffset(int base, int extra) {
		// Both parameters are unused; the result is a value from -7 to 6.
		return -7 + random.nextInt(14);
	}

	private static byte[] readBytes(InputStream in, int len) throws IOException {
		if (len < 0)
			throw new IOException("negative length");
		// The buffer is capped at 4096 bytes, so a large length only bounds the loop and memory
		// grows as bytes arrive; a length of 0 returns an empty array.
		byte[] buf = new byte[Math.min(len, 4096)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(remaining, buf.length));
			// A short stream ends with EOFException instead of a partial result.
			if (n < 0)
				throw new EOFException();
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public static byte[] readPrefixedBytes(ServerListLoader31 stream) {
		try {
			// DataInputStream.readInt reads a 4-byte big-endian length. Any failure, including a
			// negative length or early end, is printed and turns into null.
			int len = stream.getDataIn().readInt();
			return readBytes(stream.getDataIn(), len);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static byte[] readPrefixedBytesAlt(ServerListLoader31 stream) {
		try {
			int len = stream.getDataIn().readInt();
			return readBytes(stream.getDataIn(), len);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static byte[] readPrefixedBytesFromStream(DataInputStream stream) {
		try {
			int len = stream.readInt();
			return readBytes(stream, len);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static String replaceAll(String source, String search,
			String replacement) {
		StringBuffer result = new StringBuffer();
		int index = 0;
		// Each pass cuts the source after the match, so replaced text is never searched again.
		while ((index = source.indexOf(search)) != -1) {
			result.append(source.substring(0, index)).append(replacement);
			source = source.substring(index + search.length());
		}
		result.append(source);
		return result.toString();
	}

	public static String formatThousands(String value) {
		String result = "";
		String prefix = "";
		if (value.equals(""))
			return result;
		if (value.charAt(0) == '-') {
			prefix = "-";
			value = value.substring(1);
		}
		for (int i = value.length() - 1; i >= 0; --i) {
			// The distance from the right end decides the separator: for "-1234567" a dot goes
			// before the digits at distances 3 and 6, giving "-1.234.567".
			if ((value.length() - 1 - i) % 3 == 0 && value.length() - 1 - i > 0) {
				result = value.charAt(i) + "." + result;
			} else
				result = value.charAt(i) + result;
		}
		return prefix + result;
	}

	public static void sendSms(String text, short port) {
		ServerClient2
				.sendSms(text, "sms://" + port, new ServerConnector3(
						"", GameScreen
								.getInstance(), GameScreen.SMS_SENT, null), new ServerConnector3(
						"", GameScreen
								.getInstance(), GameScreen.SMS_FAILED, null));
	}

	public static void openUrlAndExit(String url) {
		try {
			GameMidlet.midlet.platformRequest(url);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		} finally {
			// The finally block runs even after the catch returns, so the midlet is destroyed
			// whether platformRequest succeeds or throws.
			GameMidlet.midlet.notifyDestroyed();
		}
	}

	public static String formatDuration(int seconds) {
		String result = "";
		int minutes = 0;
		int hours = 0;
		int days = 0;
		if (seconds >= 60) {
			minutes = seconds / 60;
			seconds %= 60;
		}
		if (minutes >= 60) {
			hours = minutes / 60;
			minutes %= 60;
		}
		if (hours >= 24) {
			days = hours / 24;
			hours %= 24;
		}
		// Only the two largest units are shown: 90061 seconds becomes "1d1h", 3725 becomes "1h2'",
		// and 65 becomes "01:05".
		if (days > 0) {
			result = result + days;
			result = result + "d";
			result = result + hours + "h";
		} else if (hours > 0) {
			result = result + hours;
			result = result + "h";
			result = result + minutes + "'";
		} else {
			if (minutes > 9) {
				result = result + minutes;
			} else {
				result = result + "0" + minutes;
			}
			result += ":";
			if (seconds > 9) {
				result += seconds;
			} else {
				result += "0" + seconds;
			}
		}
		return result;
	}

	public static String[] split(String line, String delimiter) {
		StringList parts = new StringList();
		// Empty fields are kept: "a,,b" gives ["a", "", "b"], and a line without the delimiter
		// gives a one-element array.
		for (int i = line.indexOf(delimiter); i >= 0; i = line.indexOf(delimiter)) {
			parts.addElement(line.substring(0, i));
			line = line.substring(i + delimiter.length());
		}
		parts.addElement(line);
		String[] result = new String[parts.size()];
		if (parts.size() > 0) {
			for (int i = 0; i < parts.size(); i++)
				result[i] = (String) parts.elementAt(i);
		}
		return result;
	}

	public static SocketClient openConnection(String host, int port) {
		return new SocketClient(host, port);
	}

	public static void writeLine(OutputStream out, String line) throws IOException {
		// Flushing sends the line at once, because the reply is read right after.
		out.write((line + "\n").getBytes("UTF-8"));
		out.flush();
	}

	/**
	 * Reads up to the next "\n" and decodes it as UTF-8; throws EOFException if the stream ends
	 * before any byte.
	 */
	public static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				if (line.size() == 0)
					throw new EOFException();
				break;
			}
			line.write(b);
		}
		return new String(line.toByteArray(), "UTF-8");
	}

	/** Logs in again when the session has dropped while relogin is wanted. */
	public static void processPending() {
		// The login runs on a new thread, so the caller is not blocked by the network.
		if (relogin && !ConnectionManager.getInstance().isConnected())
			new Thread(new ReloginRunner()).start();
	}

	public static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
		}
	}

	public static void loadServerList() {
		while (running) {
			try {
				if (!handshakeSent)
					GameScreen.showTimedLogo();
				// Each pass waits about three seconds before connecting, including retries after
				// an error.
				Thread.sleep(3120L);
				String host = "203.0.113.10";
				int port = 8080;
				try {
					SocketClient connection = NetHelper.openConnection(host,
							port);
					responseOk = false;
					try {
						OutputStream out = connection.getOutputStream();
						InputStream in = connection.getInputStream();
						// responseOk was just set to false, so the handshake line is written on
						// every connection.
						if (!responseOk) {
							NetHelper.writeLine(out, Protocol.handshake);
							handshakeSent = true;
						}
						// Each new connection starts with the command; handshakeSent keeps the logo from
						// being shown again.
						responseOk = NetHelper.readLine(in).trim().equals("1");
						// A reply line that is anything but "1" after trimming means the next line
						// is an error message for the user.
						if (!responseOk) {
							String errorMessage = NetHelper.readLine(in);
							GameScreen.showError(errorMessage);
						} else {
							String info = NetHelper.readLine(in);
							// The reply then gives a count of text lines, then that many lines,
							// which are joined with newlines into one entry.
							int lineCount = Integer.parseInt(NetHelper.readLine(in));
							StringBuffer lines = new StringBuffer();
							for (int i = 0; i < lineCount; ++i)
								lines.append(NetHelper.readLine(in)).append("\n");
							String lastLine = NetHelper.readLine(in);
							// The three text parts are stored in ListStore.entries in the order
							// info, joined lines, last line.
							ListStore.entries.removeAllElements();
							NetHelper.addresses.removeAllElements();
							ListStore.entries.addElement(info);
							ListStore.entries.addElement(lines.toString());
							ListStore.entries.addElement(lastLine);
							// The server list line comes before the address line, but it is parsed
							// only after the addresses are stored.
							String serverList = NetHelper.readLine(in);
							String[] entries = NetHelper.split(
									NetHelper.readLine(in), ",");
							for (int i = 0; i < entries.length; ++i) {
								NetHelper.addresses
										.addElement(entries[i].trim());
							}
							GameScreen.pendingScreen = null;
							try {
								// each entry is "name:address:port:flag"
								entries = NetHelper.split(serverList, ",");
								GameMidlet.serverNames = new String[entries.length];
								GameMidlet.serverHosts = new String[entries.length];
								GameMidlet.serverPorts = new short[entries.length];
								GameMidlet.serverFlags = new byte[entries.length];
								GameMidlet.serverIds = new int[entries.length];
								for (int i = 0; i < entries.length; ++i) {
									String raw = entries[i].trim();
									String[] parts = NetHelper.split(raw, ":");
									GameMidlet.serverNames[i] = parts[0];
									GameMidlet.serverHosts[i] = parts[1];
									// Short.parseShort rejects ports above 32767. That error, a
									// bad flag or fewer than four fields jumps to the catch below,
									// and running stays true, so the whole fetch is tried again.
									GameMidlet.serverPorts[i] = Short
											.parseShort(parts[2]);
									GameMidlet.serverFlags[i] = Byte
											.parseByte(parts[3]);
									GameMidlet.serverIds[i] = i;
								}
								// These start-up calls run only after every server array has been
								// filled.
								GameMidlet.applyServerList();
								ResourceLoader.load();
								GameScreen.initialize();
								GameScreen.loginScreen.start();
								// Clearing running is the only way this loop ends from inside the
								// method.
								running = false;
							} catch (Exception ex) {
								GameScreen
										.showError("L\u1ed7i load danh s\u00e1ch server");
							}
						}
					} finally {
						if (connection != null)
							try {
								connection.close();
							} catch (Exception ex) {
							}
					}
				} catch (Exception ex) {
					// Connection and read errors are shown to the user, and the loop retries on
					// its next pass.
					ex.printStackTrace();
					GameScreen
							.showError("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i t\u1edbi server");
				}
			} catch (Exception ex) {
			}
		}
	}
}
