/*
 * Runs on PollThread's looper and turns each delivered command Bundle into a callback plus a
 * delayed repost of the same Bundle. Each Bundle therefore loops on its own until the owner's
 * pending flag is cleared, the owner is recycled or the queue is emptied. A message without data
 * ends its loop, because nothing is reposted.
 */
package app.poll;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class PollHandler extends Handler {

    final PollThread owner;

    PollHandler(PollThread pollThread, Looper looper) {
        super(looper);
        this.owner = pollThread;
    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        if (this.owner.recycled) {
            return;
        }
        if (!this.owner.pending) {
            return;
        }
        if (this.owner.callback == null) {
            return;
        }
        if (message == null) {
            return;
        }
        Bundle data = message.peekData();
        if (data == null) {
            return;
        }
        // The handler itself is passed as the source, so the callback runs on the polling thread,
        // not the main thread.
        this.owner.callback.onPoll(this, message.what, data, null);
        Message repost = Message.obtain();
        repost.setData(data);
        // Without a "delay" key the 1000 ms default interval applies, as for the first post.
        sendMessageDelayed(repost, data.getInt("delay", this.owner.intervalMillis));
    }
}
