/**
 * Constants of the list server protocol.
 */
public final class Protocol {

	/** The first line the client sends to the list server. */
	public static final String handshake = "client";

	/** The client version sent with each login. */
	public static final String version = "2.1.7";
}
