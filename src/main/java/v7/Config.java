package v7;

/**
 * Where the client connects: the system property "server.host" (a -D setting) replaces the host
 * of every socket:// URL; with no setting the URL is returned unchanged.
 */
public final class Config {

	public static String apply(String url) {
		String host = System.getProperty("server.host");
		if (host != null && url.startsWith("socket://")) {
			int port = url.lastIndexOf(':');
			return "socket://" + host + url.substring(port);
		}
		return url;
	}
}
