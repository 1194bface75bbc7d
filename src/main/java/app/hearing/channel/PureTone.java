/*
 * Drives a pure-tone player, where encode maps command codes onto playing, stopping, resetting or
 * rescheduling a tone. Each of these ends in dispatch calls that carry left and right tone
 * bundles. The last tone settings are kept in params, so codes 4 and 5 can replay them and code 7
 * can change them without playing. In multiple mode a tone is sent as timed on and off pulses
 * posted under one token, so any new play, stop or reset first cancels whatever is still pending.
 */
package app.hearing.channel;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;

import app.audio.AudioFocusController;
import app.audio.player.BasePlayer;
import app.poll.MainThreadHandler;
import app.util.Logger;

public class PureTone extends BasePlayer {

    private MainThreadHandler handler;
    private Object token;
    /**
     * Holds the last requested tone, which the replay codes read and the stop task reads when it
     * runs.
     */
    Bundle params;
    private boolean multiple, released;

    /**
     * Without a context there is no focus controller, so codes -2 and -3 do nothing. Defaults are
     * count 1, gain 0, ear 0, freq 8.
     */
    public PureTone(Context context, Bundle args) {
        Context applicationContext = context == null
                ? null
                : context.getApplicationContext();

        if (applicationContext != null)
            controller = new AudioFocusController(
                    (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE));

        handler = new MainThreadHandler();
        token = new Object();
        params = new Bundle();
        params.putInt("count", 1);
        params.putDouble("gain", 0.0);
        params.putInt("ear", 0);
        params.putInt("freq", 8);

        if (args != null) {
            loadAdjustGains(args);

            this.multiple = args.getBoolean("isMultiple");
            log("_isMultiple=" + multiple);
        }
    }

    void log(String msg) {
        Logger.log(TAG, msg);
    }

    public static Bundle makeToneBundle(int freq, double gain) {
        Bundle bundle = new Bundle();
        bundle.putInt("freq", freq);
        bundle.putDouble("gain", gain);
        return bundle;
    }

    /**
     * Times are on the uptimeMillis clock. The shared token lets cancelTasks drop every pending
     * pulse at once. After recycle nothing is posted and the method returns false.
     */
    private boolean postTask(Runnable runnable, long when) {
        return handler != null && handler.postAtTime(runnable, token, when);
    }

    private void play(Bundle params) {
        cancelTasks();

        if (params == null) return;

        int count = params.getInt("count", 1);
        int ear = params.getInt("ear", 0);//0:双耳，1:左耳,2:右耳
        int freq = params.getInt("freq", 8);
        double gain = params.getDouble("gain", 0.0);
        // Turns the display gain into the value sent to the device, using the per-frequency
        // adjustment table.
        double settingGain = calcAdjustGain(freq, gain);

        log("play: freq=" + freq + ", ear=" + ear + ", count=" + count + ", displayGain=" + gain + ", settingGain=" + settingGain);

        this.params.putInt("ear", ear);
        this.params.putInt("freq", freq);
        this.params.putInt("count", count);
        this.params.putDouble("gain", gain);
        dispatch(5, this.params);

        // Pulse timing, for example with count 2 starting at time t: on at t, off at t+800, on at
        // t+900, off at t+1700, and the stop task at t+1800.
        if (multiple) {
            ToneOnTask toneOnTask = new ToneOnTask(this, freq, ear, settingGain);
            ToneOffTask toneOffTask = new ToneOffTask(this, freq);

            long measure = SystemClock.uptimeMillis();
            for (int i = 0; i < count; i++) {
                measure += i == 0 ? 0 : 100;
                log("play: post toneOn-task=" + postTask(toneOnTask, measure));
                measure += 800;
                log("play: post toneOff-task=" + postTask(toneOffTask, measure));
            }

            log("play: post toneStop-task=" + postTask(new ToneStopTask(this), measure + 100));
        } else {
            // Single mode sends one steady tone. Ear 1 zeroes the right side, ear 2 zeroes the
            // left, and any other value plays both sides.
            Bundle bundle = new Bundle();
            bundle.putInt("cmd", 48);
            bundle.putBundle("left", makeToneBundle(freq, ear == 2 ? 0.0 : settingGain));
            bundle.putBundle("right", makeToneBundle(freq, ear == 1 ? 0.0 : settingGain));
            dispatch(3, bundle);
        }
    }

    private double calcAdjustGain(int freq, double gain) {
        if (adjustGains == null)
            return gain;

        Bundle adjust = adjustGains.get(freq, null);
        if (adjust == null)
            return gain;

        log("calcAdjustGain: v=" + adjust);

        // Example: gain 30 with adjustGainMax 10 and adjustGainFw 4 gives 24, and a missing key
        // counts as 0.
        return gain - adjust.getDouble("adjustGainMax", 0.0)
                + adjust.getDouble("adjustGainFw", 0.0);
    }

    private void loadAdjustGains(Bundle bundle) {
        if (adjustGains != null)
            adjustGains.clear();

        if (bundle == null)
            return;

        // Entries are copied in by frequency key, and an absent or empty array leaves the table
        // cleared.
        SparseArray<Bundle> array = bundle.getSparseParcelableArray("adjustHearTestArgs");
        if (array == null || array.size() < 1)
            return;

        for (int i = 0; i < array.size(); i++) {
            adjustGains.put(array.keyAt(i), array.valueAt(i));
        }
    }

    private void cancelTasks() {
        if (null != handler)
            handler.removeCallbacksAndMessages(token);
    }

    private void stopTone() {
        cancelTasks();

        // Silences both sides at frequency 0, then dispatches code 1.
        Bundle bundle = new Bundle();
        bundle.putBundle("left", makeToneBundle(0, 0.0));
        bundle.putBundle("right", makeToneBundle(0, 0.0));
        bundle.putInt("cmd", 48);
        dispatch(3, bundle);

        dispatch(1, null);
    }

    private void resetTone() {
        cancelTasks();

        // Works like stopTone, except the silent tone uses frequency 8 and the follow-up code is
        // 2.
        Bundle bundle = new Bundle();
        bundle.putBundle("left", PureTone.makeToneBundle(8, 0.0));
        bundle.putBundle("right", PureTone.makeToneBundle(8, 0.0));
        bundle.putInt("cmd", 48);
        dispatch(3, bundle);

        dispatch(2, null);
    }

    @Override
    public Bundle encode(int code, Bundle params) {
        // Each code is tested on its own and the result is always null, so unknown codes only
        // reach the base class.
        super.encode(code, params);

        if (code == 1) {
            stopTone();
        }

        if (code == 2) {
            resetTone();
        }

        if (code == 3) {
            play(params);
        }

        if (code == 4) {
            play(this.params);
        }

        if (code == 5) {
            play(this.params);
        }

        // Drops pending pulses but sends no silence itself.
        if (code == 6) {
            cancelTasks();
        }

        // Merges new settings into the stored ones without playing, and codes 4 and 5 use them
        // next.
        if (code == 7 && params != null) {
            this.params.putAll(params);
        }

        if (code == -1) {
            loadAdjustGains(params);
        }

        if (code == -2) {
            if (controller != null)
                controller.pause();
        }

        if (code == -3) {
            if (controller != null)
                controller.resume();
        }

        return null;
    }

    @Override
    public void recycle() {
        // Runs only once, and later calls do nothing.
        if (released)
            return;
        released = true;

        if (handler != null)
            handler.recycle();

        handler = null;
        params = null;
        token = null;
        super.recycle();
    }

    private static final String TAG = "PureTone";
}
