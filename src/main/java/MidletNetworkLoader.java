/*
 * Keeps a list of skill effects that it draws at one of two heights and ages on each update, and
 * runs a blocking loop that fetches a server list over a socket. The effect list is per instance,
 * while the connection state (running, responseOk, handshakeSent, addresses) is static and shared.
 * The caller must set running to true before connectToServer. The loop repeats until a full reply
 * has been parsed.
 */
import java.io.InputStream;
import java.io.OutputStream;

public class MidletNetworkLoader {
	/**
	 * Null entries are skipped by every loop over this list.
	 */
	public StringList effects = new StringList();
	public static boolean running;
	public static boolean responseOk;
	public static StringList addresses = new StringList();
	public static boolean handshakeSent;

	/**
	 * The y position is cy for a plain effect and cy + d + 4 for an extended one: with cy = 100
	 * and d = 20, an extended effect is drawn at 124.
	 */
	public final void paintAll(ScaledGraphics g, int vcx, int cy, int d) {
		for(int i = 0; i < this.effects.size(); ++i) {
			SkillEffectData effect;
			if((effect = (SkillEffectData)this.effects.elementAt(i)) != null) {
				effect.paintBottom(g, vcx, effect.hasExtended?cy + d + 4:cy);
			}
		}

	}
	
	/**
	 * Uses the same vertical placement as paintAll, but with mirrored painting.
	 */
	public final void paintAllMirrored(ScaledGraphics g, int vcx, int cy, int d) {
		for(int i = 0; i < this.effects.size(); ++i) {
			SkillEffectData effect;
			if((effect = (SkillEffectData)this.effects.elementAt(i)) != null) {
				effect.paintBottomMirror(g, vcx, effect.hasExtended?cy + d + 4:cy);
			}
		}

	}

	/**
	 * Updates every effect and drops those reporting finished, then clears the list for (0, 14)
	 * and (1, 0).
	 */
	public final void removeItems(byte alignType, int skillId) {
		int k;
		for(k = 0; k < this.effects.size(); ++k) {
			SkillEffectData effect;
			if((effect = (SkillEffectData)this.effects.elementAt(k)) != null) {
				effect.update();
				if(effect.finished) {
					this.effects.removeElement(effect);
					// Stepping back is needed because removal shifts the later elements down by
					// one; without it the effect after a removed one would be skipped.
					--k;
				}
			}
		}

		if(alignType == 0 && skillId == 14) {
			this.effects.removeAllElements();
		}

		if(alignType == 1 && skillId == 0) {
			this.effects.removeAllElements();
		}

	}

	/**
	 * Behaves the same as removeItems.
	 */
	public final void removeItemMode(byte alignType, int skillId) {
		int k;
		for(k = 0; k < this.effects.size(); ++k) {
			SkillEffectData effect;
			if((effect = (SkillEffectData)this.effects.elementAt(k)) != null) {
				effect.update();
				if(effect.finished) {
					this.effects.removeElement(effect);
					--k;
				}
			}
		}

		if(alignType == 0 && skillId == 14) {
			this.effects.removeAllElements();
		}

		if(alignType == 1 && skillId == 0) {
			this.effects.removeAllElements();
		}

	}

	// --- Phương thức kết nối tới máy chủ ---
	public static void connectToServer() {
		// The loop stops only when running is cleared after a full load; any failure shows an
		// error and leads to another attempt.
		while (running) {
			try {
				if (!handshakeSent) {
					GameScreen.showTimedLogo();
				}
				// Every attempt, including the first, waits 3120 ms first.
				Thread.sleep(3120);
				final String host = "203.0.113.10";
				final int port = 8080;
				try {
					SocketClient socket = NetHelper.openConnection(host, port);
					responseOk = false;
					try {
						OutputStream out = socket.getOutputStream();
						InputStream in = socket.getInputStream();
						// the handshake is sent only while not yet connected
						if (!responseOk) {
							NetHelper.writeLine(out, Protocol.handshake);
							handshakeSent = true;
						}
						// The status line "1" means success. Otherwise the next line holds an
						// error message, which is shown before continue; the finally block still
						// closes the socket.
						responseOk = NetHelper.readLine(in).trim().equals("1");
						if (!responseOk) {
							String error = NetHelper.readLine(in);
							GameScreen.showError(error);
							continue;
						}
						String info = NetHelper.readLine(in);
						// If this line is not an integer, the exception is caught below and shown
						// as a connection error.
						int lineCount = Integer.parseInt(NetHelper.readLine(in));
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < lineCount; i++) {
							sb.append(NetHelper.readLine(in)).append("\n");
						}
						String last = NetHelper.readLine(in);
						// ListStore.entries is rebuilt as exactly three entries in order: info,
						// the joined lines (each ending in a newline), then last.
						ListStore.entries.removeAllElements();
						addresses.removeAllElements();
						ListStore.entries.addElement(info);
						ListStore.entries.addElement(sb.toString());
						ListStore.entries.addElement(last);
						String serverTable = NetHelper.readLine(in);
						String addressLine = NetHelper.readLine(in);
						String[] idTokens = NetHelper.split(addressLine, ",");
						for (int i = 0; i < idTokens.length; ++i) {
							addresses.addElement(idTokens[i].trim());
						}
						GameScreen.pendingScreen = null;
						try {
							String[] servers = NetHelper.split(serverTable, ",");
							// These five arrays are parallel, so index i describes the same server
							// in each.
							GameMidlet.serverNames = new String[servers.length];
							GameMidlet.serverHosts = new String[servers.length];
							GameMidlet.serverPorts = new short[servers.length];
							GameMidlet.serverFlags = new byte[servers.length];
							GameMidlet.serverIds = new int[servers.length];
							for (int i = 0; i < servers.length; ++i) {
								// Each entry must be name:host:port:flag. Fewer than four parts,
								// or a port over 32767, throws; running then stays true and the
								// whole attempt repeats.
								String[] parts = NetHelper.split(servers[i].trim(), ":");
								GameMidlet.serverNames[i] = parts[0];
								GameMidlet.serverHosts[i] = parts[1];
								GameMidlet.serverPorts[i] = Short.parseShort(parts[2]);
								GameMidlet.serverFlags[i] = Byte.parseByte(parts[3]);
								GameMidlet.serverIds[i] = i;
							}
							// The list is applied and the resources loaded before the login screen
							// starts. Only after that is running cleared.
							GameMidlet.applyServerList();
							ResourceLoader.load();
							GameScreen.initialize();
							GameScreen.loginScreen.start();
							running = false;
						} catch (Exception e) {
							GameScreen.showError("Lỗi load danh sách server");
						}
					} finally {
						if (socket != null) {
							try {
								socket.close();
							} catch (Exception ee) {}
						}
					}
				} catch (Exception ee) {
					ee.printStackTrace();
					GameScreen.showError("Không thể kết nối tới server");
				}
			} catch (Exception e) {}
		}
	}


}
