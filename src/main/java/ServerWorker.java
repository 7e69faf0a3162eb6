/**
 * The worker thread that ServerClient2.startWorker starts: it runs ServerClient2's server-list
 * loop.
 */
public final class ServerWorker {

	/**
	 * Created when the class loads but not started here; a Thread can be started only once.
	 */
	public static Thread thread = new Thread(new Runnable() {
		public void run() {
			ServerClient2.runLoop();
		}
	});
}
