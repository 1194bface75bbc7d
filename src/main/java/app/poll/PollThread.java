/*
 * A HandlerThread that repeatedly delivers each configured command Bundle to a PollCallback.
 * startPolling either schedules the Bundles at once, if the looper and handler exist, or starts
 * the thread. onLooperPrepared then builds the PollHandler and schedules the Bundles if polling is
 * still pending. The package-private fields pending, callback, recycled and intervalMillis are
 * read by PollHandler on the polling thread. stopPolling drops queued messages, and recycle quits
 * the looper for good.
 */
package app.poll;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.callback.PollCallback;
import app.codec.Recyclable;
import app.util.Logger;

import java.util.ArrayList;

public class PollThread extends HandlerThread implements Recyclable {

    /**
     * Bound to this thread's looper; null until onLooperPrepared runs and again after recycle.
     */
    private Handler handler;
    /**
     * PollHandler drops every message while this is false, so clearing it halts the loops even if
     * a message is already being handled.
     */
    boolean pending;
    PollCallback callback;
    boolean recycled;
    /**
     * Set when start() is called, so a second startPolling before the thread is alive does not
     * start it twice. After recycle it holds whether the thread outlived the join.
     */
    private boolean running;
    private ArrayList<Bundle> messages;
    /**
     * Delay used for Bundles that carry no "delay" key.
     */
    int intervalMillis;

    public PollThread() {
        super("Polling-Worker");
        this.handler = null;
        this.callback = null;
        this.messages = null;
        this.intervalMillis = 1000;
    }

    private void logDebug(String str) {
        Logger.log("Poll", str);
    }

    private void cancelPending() {
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Clearing the queue first keeps repeated calls from doubling the loops. Each Bundle with an
     * int "cmd" key becomes one independent loop. A missing key makes getInt return the MIN_VALUE
     * default, so that Bundle is skipped.
     */
    private void schedulePolls() {
        cancelPending();
        Handler handler = this.handler;
        ArrayList<Bundle> messages = this.messages;
        if (handler != null && messages != null && !messages.isEmpty()) {
            for (Bundle bundle : messages) {
                if (bundle != null && bundle.getInt("cmd", Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                    Message message = Message.obtain();
                    message.setData(bundle);
                    int delay = bundle.containsKey("delay") ? bundle.getInt("delay") : this.intervalMillis;
                    handler.sendMessageDelayed(message, delay);
                }
            }
        }
    }

    public void setCallback(PollCallback pollCallback) {
        this.callback = pollCallback;
    }

    /**
     * Only the reference is stored, and it takes effect on the next startPolling.
     */
    public void setMessages(ArrayList<Bundle> messages) {
        stopPolling();
        this.messages = messages;
    }

    /**
     * quit() stops the looper, and join waits at most 500 ms for the thread to end. Later
     * startPolling calls return early because messages is now null.
     */
    @Override
    public void recycle() {
        if (this.recycled) {
            return;
        }
        this.recycled = true;
        stopPolling();
        this.callback = null;
        this.messages = null;
        this.handler = null;
        logDebug("recycle: Poll.isAlive()=" + isAlive());
        logDebug("recycle: Poll.quit()=" + quit());
        try {
            logDebug("recycle: join(500) BEGIN");
            join(500L);
        } catch (InterruptedException e) {
            logDebug("recycle: EXCEPTION");
            e.printStackTrace();
        } finally {
            logDebug("recycle: Poll join(500) END, Poll.isAlive()=" + isAlive());
        }
        this.running = isAlive();
        logDebug("recycle: going=" + this.running);
    }

    /**
     * If the thread is alive but the handler is not yet built, nothing is scheduled here.
     * onLooperPrepared does it instead, because pending is already true.
     */
    public void startPolling() {
        stopPolling();
        ArrayList<Bundle> messages = this.messages;
        if (messages == null || messages.isEmpty()) {
            return;
        }
        this.pending = true;
        if (isAlive() && this.handler != null) {
            schedulePolls();
        } else if (!isAlive()) {
            // The thread was already started; a Thread cannot be started a second time.
            if (this.running) {
                return;
            }
            this.running = true;
            logDebug("startPolling: going=true");
            start();
        }
    }

    public void stopPolling() {
        this.pending = false;
        cancelPending();
    }

    /**
     * Runs on the new thread before its loop begins, so the handler is created on the looper it
     * serves.
     */
    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        if (this.recycled) {
            return;
        }
        Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        this.handler = null;
        Looper looper = getLooper();
        if (looper == null) {
            return;
        }
        this.handler = new PollHandler(this, looper);
        if (this.pending) {
            schedulePolls();
        }
    }
}
