/**
 * The background worker ServerClient2.startWorker starts.
 */
public final class ServerWorker {

	public static Thread thread;
}
