/*
 * Sends one text SMS on its own thread and reports the outcome through one of two callbacks.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import v7.Config;

final class SmsSender implements Runnable {

    private final String address;
    private final String text;
    private final String recipient;
    private final ServerConnector3 onSuccess;
    private final ServerConnector3 onError;

    SmsSender(String address, String text, String recipient, ServerConnector3 onSuccess, ServerConnector3 onError) {
        this.address = address;
        this.text = text;
        this.recipient = recipient;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    public final void run() {
        try {
            // The connection URL comes from Config.apply, while the message address set below is
            // the raw address.
            MessageConnection messageConnection = (MessageConnection) Connector.open(Config.apply(address));
            TextMessage textMessage = (TextMessage) messageConnection.newMessage("text");
            textMessage.setAddress(address);
            // The body is the second constructor argument; the third, recipient, is only printed,
            // never sent.
            textMessage.setPayloadText(text);
            messageConnection.send(textMessage);
            System.out.println(new StringBuffer().append("SMS data: ").append(text).append(", to: ").append(recipient).toString());
            // onSuccess runs only after send returns. An exception from open, the casts or send
            // dispatches onError instead, and so does an exception thrown by onSuccess.dispatch
            // itself.
            onSuccess.dispatch();
        } catch (Exception e) {
            onError.dispatch();
        }
    }
}
