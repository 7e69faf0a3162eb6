import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import v7.Config;

final class SmsSender implements Runnable {

    private final String selfPhone;
    private final String serverPhone;
    private final String content;
    private final ServerConnector3 onSuccess;
    private final ServerConnector3 onError;

    SmsSender(String selfPhone, String serverPhone, String content, ServerConnector3 onSuccess, ServerConnector3 onError) {
        this.selfPhone = selfPhone;
        this.serverPhone = serverPhone;
        this.content = content;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    public final void run() {
        try {
            // The connection URL is built from the same value that becomes the destination
            // address.
            MessageConnection messageConnection = (MessageConnection) Connector.open(Config.apply(selfPhone));
            TextMessage textMessage = (TextMessage) messageConnection.newMessage("text");
            textMessage.setAddress(selfPhone);
            // The body is the second constructor argument; the third, content, is only printed,
            // never sent.
            textMessage.setPayloadText(serverPhone);
            messageConnection.send(textMessage);
            System.out.println(new StringBuffer().append("SMS data: ").append(serverPhone).append(", to: ").append(content).toString());
            onSuccess.dispatch();
        } catch (Exception e) {
            onError.dispatch();
        }
    }
}
