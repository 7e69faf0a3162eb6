/*
 * Connects to the game server and fetches its data, with two separate paths sharing static state.
 * run() retries a reconnect for at most 10 attempts: it closes the old connection, waits
 * retryWait[1] seconds, opens a socket, sends the login, waits, then selects the character unless
 * a login cooldown is set. It keeps going while NetHelper.relogin is set and the current screen is
 * not the world screen. loginLoop() repeats while running is true: it sends the handshake and
 * reads a status line, and on acceptance it reads the notice and the server and address lists,
 * then starts the login screen.
 */
import java.io.InputStream;
import java.io.OutputStream;

public class ReloginRunner implements Runnable {
	/**
	 * Index 1 is the number of seconds run() sleeps before each attempt; index 0 is only read by
	 * the constructor, where -1 selects the longer first wait.
	 */
	public static int[] retryWait = new int[2];
	
	/**
	 * loginLoop() repeats while this is true; only a fully parsed server list sets it false.
	 */
	public static boolean running = false;
	
	public static boolean responseOk = false;
	
	public static StringList addresses = new StringList();
	/**
	 * Set after the first handshake write; after that loginLoop() no longer shows the logo.
	 */
	public static boolean handshakeSent = false;
	
	/**
	 * The first retry waits 3 seconds when retryWait[0] is -1 and 1 second otherwise. After that,
	 * run() sets the wait itself.
	 */
	ReloginRunner() {
		if (retryWait[0] == -1)
			retryWait[1] = 3;
		else
			retryWait[1] = 1;
	};
	
	@Override
	public void run() {
		// i is incremented before the check, so the 11th pass breaks before doing any work, which
		// limits run() to 10 attempts.
		int i = 0;
        do {
            if (++i > 10) {
                System.out.println("[RELOGIN] Qua 10 lan, abort tranh brute-force lock");
                break;
            }
            try {
                System.out.println("[RELOGIN] === Lan thu " + i + " ===");
                GameScreen.showTimedLogo();
                ConnectionManager.getInstance().shutdown();

                System.out.println("[RELOGIN] Sleep " + retryWait[1] + "s");
                // retryWait[1] holds seconds. For example, 3 becomes 3000 ms.
                NetHelper.sleepQuietly(retryWait[1] * 1000L);

                GameScreen.openSocket(5);
                Dispatcher.getInstance().sendLogin(Account.username, Account.password, Protocol.version);

                System.out.println("[RELOGIN] Wait char list 15s...");
                NetHelper.sleepQuietly(15000L);

                // A positive cooldown here means the login was refused with a wait, so character
                // selection is skipped.
                if (GameScreen.loginCooldown > 0) {
                    System.out.println("[RELOGIN] Login rejected (giaylogin=" + GameScreen.loginCooldown + "s), skip select char");
                } else {
                    Dispatcher.getInstance().selectCharacter(Account.character);
                    NetHelper.sleepQuietly(5000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Sets the next wait. For example, a cooldown of 30 gives a 30000 ms sleep on the next
            // pass, and resetting the cooldown to 0 keeps it from being reused. With no cooldown
            // the wait falls back to 3 seconds.
            if (NetHelper.relogin && GameScreen.current != GameScreen.worldScreen) {
                if (GameScreen.loginCooldown > 0) {
                    retryWait[1]  = GameScreen.loginCooldown;
                    GameScreen.loginCooldown = 0;
                    System.out.println("[RELOGIN] Server cooldown -> retry sau " + retryWait[1] + "s");
                } else {
                    retryWait[1] = 3;
                    System.out.println("[RELOGIN] No cooldown -> fallback retry sau 3s");
                }
            }

        } while (NetHelper.relogin && GameScreen.current != GameScreen.worldScreen);
        System.out.println("[RELOGIN] === THOAT LOOP, reset flag ===");
        // The flag is cleared on every exit, including the break after 10 attempts.
        NetHelper.relogin = false;
	}

	public static void loginLoop() {
		while (running) {
		    try {
		        // Show the logo until the version has been sent
		        if (!handshakeSent) {
		            GameScreen.showTimedLogo();
		        }
		        
		        // This 3120 ms pause also comes before the first connection, and an interrupt is
		        // swallowed by the outer catch.
		        Thread.sleep(3120L);

		        String host = "203.0.113.10";
		        int port = 8080;

		        try {
		            SocketClient socket = NetHelper.openConnection(host, port);
		            // Since this is reset on each connection, the check below is always true here,
		            // so the handshake is sent every time.
		            responseOk = false;

		            try {
		                OutputStream os = socket.getOutputStream();
		                InputStream is = socket.getInputStream();

		                // Send version to server while not yet accepted
		                if (!responseOk) {
		                    NetHelper.writeLine(os, Protocol.handshake);
		                    handshakeSent = true;
		                }

		                String status = NetHelper.readLine(is);
		                // Any status other than "1", after trimming, means rejection, and the next
		                // line holds the error text.
		                responseOk = status.trim().equals("1");
		                
		                if (!responseOk) {
		                    String errorMessage = NetHelper.readLine(is);
		                    GameScreen.showError(errorMessage);
		                } else {
		                	String title = NetHelper.readLine(is);
                            // A count that does not parse escapes to the catch below, which shows
                            // the connection error.
                            int lineCount = Integer.parseInt(NetHelper.readLine(is));

                            StringBuffer body;
                            // Reads exactly lineCount lines, each followed by a newline. For
                            // example, 2 lines "a" and "b" give "a\nb\n", and a count of 0 gives
                            // an empty body.
                            for(body = new StringBuffer(); lineCount-- > 0; body.append(NetHelper.readLine(is)).append("\n")) {
                               ;
                            }

                            String footer = NetHelper.readLine(is);
                            // The list is rebuilt in this order: title, body, footer.
                            ListStore.entries.removeAllElements();
                            addresses.removeAllElements();
                            ListStore.entries.addElement(title);
                            ListStore.entries.addElement(body.toString());
                            ListStore.entries.addElement(footer);
                            String serverList = NetHelper.readLine(is);
                            String addressLine = NetHelper.readLine(is);
                            String[] addressParts = NetHelper.split(addressLine, ",");
                            
                            for(int k = 0; k < addressParts.length; ++k) {
                               // These are appended to the list cleared above, so a repeated success
                               // adds no duplicates.
                               addresses.addElement(addressParts[k].trim());
                            }
                            
                            GameScreen.pendingScreen = null;
                            try {
                                String[] entries = NetHelper.split(serverList, ",");
                                GameMidlet.serverNames = new String[entries.length];
                                GameMidlet.serverHosts = new String[entries.length];
                                GameMidlet.serverPorts = new short[entries.length];
                                GameMidlet.serverFlags = new byte[entries.length];
                                GameMidlet.serverIds = new int[entries.length];

                                for (int j = 0; j < entries.length; ++j) {
                                    // Each entry has the form name:host:port:flag. For example,
                                    // "S1:h:14445:0" gives port 14445 and flag 0, and its id is
                                    // its position j. An entry with fewer than four parts, or a
                                    // port above 32767, throws and lands in the catch below.
                                    String[] parts = NetHelper.split(entries[j].trim(), ":");
                                    GameMidlet.serverNames[j] = parts[0];
                                    GameMidlet.serverHosts[j] = parts[1];
                                    GameMidlet.serverPorts[j] = Short.parseShort(parts[2]);
                                    GameMidlet.serverFlags[j] = Byte.parseByte(parts[3]);
                                    GameMidlet.serverIds[j] = j;
                                }

                                GameMidlet.applyServerList();
                                ResourceLoader.load();
                                GameScreen.initialize();
                                GameScreen.loginScreen.start();
                                
                                running = false;
                            } catch (Exception e) {
                                GameScreen.showError("Lỗi load danh sách server");
                            }
		                }
		            } finally {
		                // The socket is closed whether the exchange succeeds or fails.
		                if (socket != null) {
		                    try {
		                        socket.close();
		                    } catch (Exception ignored) {
		                    }
		                }
		            }
		        } catch (Exception e) {
		            e.printStackTrace();
		            GameScreen.showError("Không thể kết nối tới server");
		        }
		    } catch (Exception e) {
		        // Ignore interruptions and any other errors, then retry
		    }
		}
	}
	
}
