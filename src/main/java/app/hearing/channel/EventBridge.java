/*
 * Forwards each polled event to the channel. The channel handles it first and the listener hears
 * of it second, so readiness and cached bundles are already updated.
 */
package app.hearing.channel;

import android.os.Bundle;

import app.callback.PollCallback;

class EventBridge implements PollCallback {

    final TransChannel channel;

    EventBridge(TransChannel channel) {
        this.channel = channel;
    }

    @Override
    public void onPoll(Object sender, int code, Bundle params, Object tag) {
        channel.dispatch(code, params);
        channel.notifyListener(code, params);
    }
}
