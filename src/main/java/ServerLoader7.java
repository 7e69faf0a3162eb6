import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wait/notify helpers shared through a single lock, plus the loop that
 * fetches the server list.
 */
public final class ServerLoader7 {

	private static boolean pauseFlagA;
	
	public static boolean pauseFlagB;
	
	public static boolean pauseFlagC;
	
	private static boolean pauseFlagD;
	
	private static boolean pauseFlagE;
	
	private static boolean pauseFlagF;
	
	private static boolean pauseFlagG;
	
	private static boolean pauseFlagH;
	
	private static boolean pauseFlagI;
	
	private static boolean pauseFlagN;
	
	private static boolean pauseFlagO;
	
	private static boolean pauseFlagP;
	
	private static boolean pauseFlagQ;
	
	private static boolean pauseFlagR;
	
	private static boolean pauseFlagS;
	
	private static boolean pauseFlagT;
	
	/** Only ever cleared; no waiter sets it. */
	private static boolean pauseFlagU;

	private static Object lock = new Object();

	/** Counter value captured before waitForQ starts waiting. */
	private static int waitCount;

	/** Keeps the server list loop running until the list is loaded. */
	public static boolean running;

	/** Whether the server answered "1". */
	public static boolean responseOk;

	public static StringList addresses = new StringList();

	/** Set once the hello message has been sent. */
	public static boolean handshakeSent;

	/**
	 * Waits up to two seconds for releaseA.
	 */
	public static void waitForA() {
		synchronized (lock) {
			pauseFlagA = true;
			try {
				lock.wait(2000L);
			} catch (InterruptedException e) {
			}
		}
	}
	
	public static void waitForMillis(long millis) {
		synchronized (lock) {
			try {
				lock.wait(millis);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Release the waiter A
	 */
	public static void releaseA() {
		// A release that comes before the flag is raised does nothing, so a waiter that starts
		// later still runs its full timeout.
		if (pauseFlagA) {
			synchronized (lock) {
				// notifyAll on the shared lock wakes every thread waiting in any waitFor method,
				// not only waiter A.
				lock.notifyAll();
			}
			pauseFlagA = false;
		}
	}

	/**
	 * Waits up to 350 ms; true if woken before the timeout.
	 */
	public static boolean waitForB() {
		long startTime = System.currentTimeMillis();
		synchronized (lock) {
			pauseFlagB = true;
			try {
				lock.wait(350L);
			} catch (InterruptedException e) {
			}
		}
		long endTime = System.currentTimeMillis();
		// A wait that ends at 349 ms counts as woken and one at 350 ms counts as timed out. An
		// interrupt also ends the wait early and returns true.
		return endTime - startTime < 350L;
	}

	/**
	 * Release the waiter B
	 */
	public static void releaseB() {
		if (pauseFlagB) {
			synchronized (lock) {
				lock.notifyAll();
			}
			pauseFlagB = false;
		}
	}

	/**
	 * Wait for d.
	 */
	public static void waitForD() {
		synchronized (lock) {
			pauseFlagD = true;
			try {
				lock.wait(2000L);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * release the waiter d.
	 */
	public static void releaseD() {
		if (pauseFlagD) {
			synchronized (lock) {
				lock.notifyAll();
			}
			pauseFlagD = false;
		}
	}

	/**
	 * Wait for E
	 */
	public static void waitForE() {
		synchronized (lock) {
			pauseFlagE = true;
			try {
				lock.wait(2000L);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Release the waiter E
	 */
	public static void releaseE() {
		if (pauseFlagE) {
			synchronized (lock) {
				lock.notifyAll();
			}
			pauseFlagE = false;
		}
	}

	/**
	 * Wait for F, without a timeout
	 */
	public static void waitForF() {
		synchronized (lock) {
			pauseFlagF = true;
			try {
				lock.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * release the waiter f
	 */
	public static void releaseF() {
		if (pauseFlagF) {
			synchronized (lock) {
				lock.notifyAll();
			}
			pauseFlagF = false;
		}
	}

	/**
	 * Wait for g
	 */
	public static void waitForG() {
		synchronized (lock) {
			pauseFlagG = true;
			try {
				lock.wait(2000L);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Release the waiter g
	 */
	public static void releaseG() {
		if (pauseFlagG) {
			synchronized (lock) {
				lock.notifyAll();
			}
			pauseFlagG = false;
		}
	}

	/**
	 * Wait for h
	 */
	public static void waitForH() {
		synchronized (lock) {
			pauseFlagH = true;
			try {
				lock.wait(2000L);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Release the waiter h
	 */
	public static void releaseH() {
		if (pauseFlagH) {
			synchronized (lock) {
				lock.notifyAll();
			}
			pauseFlagH = false;
		}
	}

	/**
	 * Wait for i
	 */
	public static void waitForI() {
		synchronized (lock) {
			pauseFlagI = true;
			try {
				lock.wait(2000L);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Release the waiter i.
	 */
	public static void releaseI() {
		if (pauseFlagI) {
			synchronized (lock) {
				lock.notifyAll();
			}
			pauseFlagI = false;
		}
	}

	/**
	 * Wait for N; true if woken before the timeout
	 */
	public static boolean waitForN() {
		long startTime = System.currentTimeMillis();
		synchronized (lock) {
			pauseFlagN = true;
			try {
				lock.wait(2000L);
			} catch (InterruptedException e) {
			}
		}
		long endTime = System.currentTimeMillis();
		return endTime - startTime < 2000L;
	}

	/**
	 * Release the waiter
	 */
	public static void releaseN() {
		if (pauseFlagN) {
			synchronized (lock) {
				lock.notifyAll();
			}
			pauseFlagN = false;
		}
	}

	/**
	 * Wait for p; true if woken before the timeout
	 */
	public static boolean waitForP() {
		long startTime = System.currentTimeMillis();
		synchronized (lock) {
			pauseFlagP = true;
			try {
				lock.wait(7000L);
			} catch (InterruptedException e) {
			}
		}
		long endTime = System.currentTimeMillis();
		return endTime - startTime < 7000L;
	}

	/**
	 * release the waiter p
	 */
	public static void releaseP() {
		if (pauseFlagP) {
			synchronized (lock) {
				lock.notifyAll();
			}
			pauseFlagP = false;
		}
	}

	/**
	 * Wait for q; true if there is no counter or it grew while waiting
	 */
	public static boolean waitForQ() {
		// The counter is read before the flag is raised, so an increment made by whoever releases
		// Q shows as growth. For example, 4 captured and 5 after the wait returns true.
		waitCount = Counter.current != null ? Counter.current.value : 0;
		synchronized (lock) {
			pauseFlagQ = true;
			try {
				lock.wait(3000L);
			} catch (InterruptedException e) {
			}
		}
		// With no counter at all, the result is true even when the wait timed out.
		return Counter.current == null || Counter.current.value > waitCount;
	}

	/**
	 * release the waiter q
	 */
	public static void releaseQ() {
		if (pauseFlagQ) {
			synchronized (lock) {
				lock.notifyAll();
			}
			pauseFlagQ = false;
		}
	}

	/**
	 * Wait for O
	 */
	public static void waitForO() {
		synchronized (lock) {
			pauseFlagO = true;
			try {
				lock.wait(3000L);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Release the waiter o
	 */
	public static void releaseO() {
		if (pauseFlagO) {
			synchronized (lock) {
				lock.notifyAll();
			}
			pauseFlagO = false;
		}
	}
	
	/**
	 * Wait for R; true if woken before the timeout
	 */
	public static boolean waitForR() {
		long startTime = System.currentTimeMillis();
		synchronized (lock) {
			pauseFlagR = true;
			try {
				lock.wait(5000L);
			} catch (InterruptedException e) {
			}
		}
		long endTime = System.currentTimeMillis();
		return endTime - startTime < 5000L;
	}

	/**
	 * Release the waiter r
	 */
	public static void releaseR() {
		if (pauseFlagR) {
			synchronized (lock) {
				lock.notifyAll();
			}
			pauseFlagR = false;
		}
	}

	/**
	 * Release the waiter u
	 */
	public static void releaseU() {
		if (pauseFlagU) {
			synchronized (lock) {
				lock.notifyAll();
			}
			pauseFlagU = false;
		}
	}
	
	/**
	 * Wait for s
	 */
	public static void waitForS() {
		synchronized (lock) {
			pauseFlagS = true;
			try {
				lock.wait(500L);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Release the waiter for s
	 */
	public static void releaseS() {
		if (pauseFlagS) {
			synchronized (lock) {
				lock.notifyAll();
			}
			pauseFlagS = false;
		}
	}
	
	/**
	 * Wait for t; true if woken before the timeout
	 */
	public static boolean waitForT() {
		System.out.println("WaitDV");
		long s = System.currentTimeMillis();
		synchronized (lock) {
			pauseFlagT = true;
			try {
				lock.wait(10000L);
			} catch (InterruptedException e) {
			}
		}
		return System.currentTimeMillis() - s < 10000;
	}

	public static void notifyT() {
		// This is printed on every call, even when no T waiter is pending.
		System.out.println("NotifyDV");
		if (pauseFlagT) {
			synchronized (lock) {
				lock.notifyAll();
			}
			pauseFlagT = false;
		}
	}
	
	/*
	 * Check that every host name has an entry whose status lies within
	 * 100 of the current position; only the first matching entry counts
	 */
	public static boolean allEntriesWithinLimit() {
		// With no host names this returns true at once.
		for (int i = 0; i < Registry.partyNames.size(); i++) {
			String hostName = (String) Registry.partyNames.elementAt(i);
			boolean isMatch = false;
			for (int j = 0; j < Registry.party.size(); j++) {
				Entry entry = (Entry) Registry.party.elementAt(j);
				if (entry.label.equals(hostName)) {
					if (entry.unit == null || 
							(TrigMath.distance(Unit.getCurrent().x, Unit.getCurrent().y, entry.unit.x, entry.unit.y) > 100)) {
						return false;
					}
					isMatch = true;
					break;
				}
			}
			if (!isMatch) {
				return false;
			}
		}
		return true;
	}
	
	/*
	 * Check if all entries are present
	 */
	public static boolean allEntriesPresent() {
		for (int i = 0; i < Registry.partyNames.size(); i++) {
			String hostName = (String) Registry.partyNames.elementAt(i);
			boolean isMatch = false;
			for (int j = 0; j < Registry.party.size(); j++) {
				Entry entry = (Entry) Registry.party.elementAt(j);
				// The scan does not stop at a match, but only whether any label matches matters.
				if (entry.label.equals(hostName)) {
					isMatch = true;
				}
			}
			if (!isMatch) {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Wait until all entries are present and close to the current position
	 *
	 * @param maximumTime the maximum time to wait
	 */
	public static void waitForEntries(long maximumTime) {
		// With no target set, this returns without waiting at all.
		if (Registry.partyLeader == null) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		while (true) {
			// The check runs before the first sleep, so this can return at once. Polling every 2 s
			// can overshoot maximumTime by up to one sleep.
			if (allEntriesWithinLimit() || System.currentTimeMillis() - currentTime >= maximumTime) {
				return;
			}
			NetHelper.sleepQuietly(2000L);
		}
	}

	/**
	 * Wait until all entries are present with a status (5 minutes timeout)
	 */
	public static void waitForEntriesTimeout() {
		if (Registry.partyLeader == null) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		while (true) {
			boolean present = true;
			for (int i = 0; i < Registry.partyNames.size(); i++) {
				String hostName = (String) Registry.partyNames.elementAt(i);
				boolean isMatch = false;
				for (int j = 0; j < Registry.party.size(); j++) {
					Entry entry = (Entry) Registry.party.elementAt(j);
					if (entry.label.equals(hostName)) {
						if (entry.unit == null) {
							present = false;
						}
						isMatch = true;
						break;
					}
				}
				if (!isMatch) {
					present = false;
				}
			}
			// 5 * 60 * 1000 = 300000 ms.
			if (present || System.currentTimeMillis() - currentTime >= 5 * 60 * 1000) {
				return;
			}
			NetHelper.sleepQuietly(2000L);
		}
	}	
	
	/**
	 * Wait up to 60 seconds until all entries are present
	 */
	public static void waitForPresence() {
		if (Registry.partyLeader == null) {
			return;
		}		
		long currentTime = System.currentTimeMillis();
		while (true) {
			if (allEntriesPresent() || System.currentTimeMillis() - currentTime >= 60000) {
				return;
			}
			NetHelper.sleepQuietly(2000L);
		}
	}

	/**
	 * Notify all waiters and clear the pause flags (except T).
	 */
	public static void notifyAllWaiters() {
		synchronized (lock) {
			lock.notifyAll();
		}
		// T is left set, so a pending waitForT still needs notifyT to be woken early.
		pauseFlagB = pauseFlagD = pauseFlagE = pauseFlagF = pauseFlagG = pauseFlagH 
				= pauseFlagI = pauseFlagN = pauseFlagO = pauseFlagP = pauseFlagQ = pauseFlagR = pauseFlagS 
				= pauseFlagU = pauseFlagA = pauseFlagC = false;
		Session.loaded = false;
		Session.reset();
	}

	/**
	 * Polls the server for the server list until it has been loaded.
	 */
	public static void runLoop() {
		int port = 8080;
		
		while (running) {
			try {
				if (!handshakeSent) {
					GameScreen.showTimedLogo();
				}
				// Every attempt, including the first, starts with this 3120 ms pause. An interrupt
				// here falls through to the outermost catch, and the loop simply tries again.
				Thread.sleep(3120L);
				String host = "203.0.113.10";
				try {
					SocketClient connection = NetHelper.openConnection(host, port);
					responseOk = false;
					OutputStream outputStream = null;
					InputStream inputStream = null;
					String line = null;
					int numberOfLines = 0;
					try {
						outputStream = connection.getOutputStream();
						inputStream = connection.getInputStream();
						// send the hello message on each connection
						if (!responseOk) {
							NetHelper.writeLine(outputStream, Protocol.handshake);
							handshakeSent = true;
						}
				
						line = NetHelper.readLine(inputStream).trim();
						responseOk = line.equals("1");
						if (!responseOk) {
							line = NetHelper.readLine(inputStream);
							GameScreen.showError(line);
						} else {
							String info = NetHelper.readLine(inputStream);
							// A non-numeric count throws, and the outer catch reports it as a
							// connection failure. A count of 0 queues an empty string.
							numberOfLines = Integer.parseInt(NetHelper.readLine(inputStream));
							StringBuffer lines = new StringBuffer();
							for (int j = 0; j < numberOfLines; j++) {
								lines.append(NetHelper.readLine(inputStream)).append("\n");
							}
							// This line is queued for Resources. The next read replaces line with
							// the server list that is parsed below.
							line = NetHelper.readLine(inputStream);
							ListStore.entries.removeAllElements();
							addresses.removeAllElements();
							ListStore.entries.addElement(info);
							ListStore.entries.addElement(lines.toString());
							ListStore.entries.addElement(line);
							line = NetHelper.readLine(inputStream);
							String[] addressParts = NetHelper.split(NetHelper.readLine(inputStream), ",");
							for (int j = 0; j < addressParts.length; j++) {
								addresses.addElement(addressParts[j].trim());
							}
							GameScreen.pendingScreen = null;
							try {
								// each group is name:host:port:flag
								String[] servers = NetHelper.split(line, ",");
								GameMidlet.serverNames = new String[servers.length];
								GameMidlet.serverHosts = new String[servers.length];
								GameMidlet.serverPorts = new short[servers.length];
								GameMidlet.serverFlags = new byte[servers.length];
								GameMidlet.serverIds = new int[servers.length];
								for (int j = 0; j < servers.length; j++) {
									// Each group must split into at least four items. A shorter
									// group, a port outside the short range (above 32767) or a
									// flag outside the byte range (-128..127) throws, so the error
									// below is shown and running stays true.
									String[] fields = NetHelper.split(servers[j].trim(), ":");
									GameMidlet.serverNames[j] = fields[0];
									GameMidlet.serverHosts[j] = fields[1];
									GameMidlet.serverPorts[j] = Short.parseShort(fields[2]);
									GameMidlet.serverFlags[j] = Byte.parseByte(fields[3]);
									GameMidlet.serverIds[j] = j;
								}
								GameMidlet.applyServerList();
								ResourceLoader.load();
								GameScreen.initialize();
								GameScreen.loginScreen.start();
								// This is the only place the loop ends, and it is reached only
								// after the tables, storage and canvas have all set up without
								// throwing.
								running = false;
							} catch (Exception e) {
								GameScreen.showError("Lỗi load danh sách server");
							}
						}
					} finally {
						if (connection != null) {
							try {
								connection.close();
							} catch (Exception e3) {
							}
						}
					}
				} catch (Exception e){
					e.printStackTrace();
					GameScreen.showError("Không thể kết nối tới server");
				}
			} catch (Exception e) {
			}
		}
	}
}
