/*
 * Forwards each message's what code to the transport's sendTimeout, so a fired delayed message
 * becomes a timeout event.
 */
package bluetooth.transport;

import android.os.Message;

import app.callback.MessageCallback;

class MessageRelay implements  MessageCallback  {
    MessageRelay(BaseTransport channel) {
        transport = channel;
    }

    final BaseTransport transport;

    @Override
    public void onMessage(Message mes) {
        transport.sendTimeout(mes.what);
    }
}
