/*
 * Forwards messages delivered on the main looper to a settable MessageCallback. recycle is
 * one-way: it clears the queue and listener, and later messages are dropped.
 */
package app.poll;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.callback.MessageCallback;
import app.codec.Recyclable;

public class MainThreadHandler extends Handler implements Recyclable {

    private boolean destroyed;
    private MessageCallback listener;

    public MainThreadHandler() {
        super(Looper.getMainLooper());
        this.listener = null;
    }

    public void setListener(MessageCallback messageCallback) {
        this.listener = messageCallback;
    }

    @Override
    public void recycle() {
        if (this.destroyed) {
            return;
        }
        this.destroyed = true;
        // A null token removes every queued callback and message, not just one kind.
        removeCallbacksAndMessages(null);
        this.listener = null;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        if (this.destroyed) {
            return;
        }
        // The listener is read once into a local so the null check and the call use the same
        // reference.
        MessageCallback messageCallback = this.listener;
        if (messageCallback != null) {
            messageCallback.onMessage(message);
        }
    }
}
