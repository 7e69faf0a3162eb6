/*
 * Stand-in for the SMS billing connection: the "sms" protocol, which MicroEmulator opens by the
 * class name org.microemu.cldc.<protocol>.Connection. It records every message it is given and,
 * like an account that has not paid, refuses to send it: the send fails. Only a test's own call
 * to acceptSends(true) makes it accept sends.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	/** Each message given to send, as "address text". */
	public static final Vector sent = new Vector();

	private static boolean accepting;

	public static void acceptSends(boolean accept) {
		accepting = accept;
	}

	public javax.microedition.io.Connection open(String name) {
		return new Connection();
	}

	/**
	 * Any type gives a text message here, unlike WMA, which rejects unknown types.
	 */
	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) throws IOException {
		Text text = (Text) message;
		sent.addElement(text.address + " " + text.payload);
		if (!accepting)
			throw new IOException("SMS not paid");
	}

	public void close() {
	}

	static class Text implements TextMessage {

		String address;

		String payload;

		public void setAddress(String address) {
			this.address = address;
		}

		public void setPayloadText(String text) {
			this.payload = text;
		}
	}
}
