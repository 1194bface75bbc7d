/*
 * All state changes run on the main looper. setEnabled, reportState and reportStatus each store
 * one input and call update(), which either clears readiness or starts the probe loop. probe()
 * reschedules itself every second. A qualifying reply posts markReady(), which checks the
 * conditions again before setting ready. recycle() stops everything, and nothing restarts
 * afterwards.
 */
package app.hear.sdk.core.channel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.callback.PollCallback;
import app.codec.Recyclable;
import app.util.Logger;

/**
 * Readiness prober of one link. Once the link is enabled, SPP is up (state 2) and the vendor is
 * known, the device is asked onPoll(this, 1, {data:true}) every second (the owner sends it as
 * command -24) until a -24 reply with data true arrives; only a channel that carries the
 * hearing-aid commands (MCHP) answers it. Readiness reaches the listener as
 * onPoll(this, 2, null, null) and makes query(6) true; SPP state 0, an unknown vendor or a
 * disabled link resets it.
 */
public class Reporter implements Recyclable {

    /**
     * Milliseconds between two probes.
     */
    private static final int PROBE_DELAY = 1000;

    private Handler handler;
    private PollCallback listener;
    private boolean enabled, ready, recycled;
    private int state;
    /**
     * MIN_VALUE means no vendor has been reported yet; any other int counts as known.
     */
    private int vendor = Integer.MIN_VALUE;
    /**
     * A single shared instance, so removeCallbacks(probeTask) cancels every pending probe.
     */
    private final Runnable probeTask = new ProbeTask(this);

    public Reporter(Context context) {
        this.handler = new Handler(context.getMainLooper());
    }

    public void setListener(PollCallback listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        update();
    }

    public void reportState(int state) {
        this.state = state;
        update();
    }

    public void reportStatus(int vendor) {
        this.vendor = vendor;
        update();
    }

    /**
     * Takes every vendor reply; only -24 with data true counts.
     */
    public void report(int cmd, Bundle args) {
        // The cheap filters come first. enabled and state are checked again in markReady, because
        // they can change between the post and the run.
        if (recycled || ready || cmd != -24 || args == null) return;
        if (!args.getBoolean("data", false)) return;
        if (!enabled || state != 2) return;
        // Posting moves the change to ready onto the handler's thread, the same thread the probe
        // loop runs on.
        handler.post(new ReadyTask(this));
    }

    public boolean query(int feature) {
        return feature == 6 && ready;
    }

    private void update() {
        if (recycled) return;
        // Removing first keeps at most one probe chain alive, so repeated update() calls never
        // speed up the one-second rate.
        handler.removeCallbacks(probeTask);
        // Any missing condition drops readiness without a callback. For example, if SPP state goes
        // back to 0, ready becomes false and probing stops until the state is 2 again.
        if (!enabled || state != 2 || vendor == Integer.MIN_VALUE) {
            ready = false;
            return;
        }
        // A link that is already ready is not probed again.
        if (ready) return;
        handler.post(probeTask);
    }

    final void probe() {
        if (recycled || ready) return;
        Bundle args = new Bundle();
        args.putBoolean("data", true);
        // The listener is copied to a local, so a recycle() on another thread cannot null it
        // between the check and the call.
        PollCallback cb = listener;
        if (cb != null) cb.onPoll(this, 1, args, null);
        // The probe reschedules itself after each send. The chain ends only through ready,
        // recycle() or update() removing it.
        handler.postDelayed(probeTask, PROBE_DELAY);
    }

    final void markReady() {
        if (recycled || ready || !enabled || state != 2) return;
        ready = true;
        // Probing stops as soon as the link is ready.
        handler.removeCallbacks(probeTask);
        Logger.log("Reporter", "ready: vendor=" + vendor);
        PollCallback cb = listener;
        if (cb != null) cb.onPoll(this, 2, null, null);
    }

    @Override
    public void recycle() {
        // Recycling twice has no effect; after the first time, every entry point returns early.
        if (recycled) return;
        recycled = true;
        ready = false;
        // Passing null clears both pending probes and any pending ReadyTask.
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    /**
     * A static nested class holds its Reporter explicitly instead of through a hidden outer
     * reference.
     */
    private static final class ProbeTask implements Runnable {

        final Reporter reporter;

        ProbeTask(Reporter reporter) {
            this.reporter = reporter;
        }

        @Override
        public void run() {
            reporter.probe();
        }
    }

    private static final class ReadyTask implements Runnable {

        final Reporter reporter;

        ReadyTask(Reporter reporter) {
            this.reporter = reporter;
        }

        @Override
        public void run() {
            reporter.markReady();
        }
    }
}
