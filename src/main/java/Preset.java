/**
 * What ServerConnector5 is made from: one of the kinds in ServerConnector5.handshakeSent.
 */
public final class Preset {

	public int id;
}
