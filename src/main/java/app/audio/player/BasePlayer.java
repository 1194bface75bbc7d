/*
 * Base for players that take integer commands through encode and report numbered events to one
 * PollCallback. decode(what) calls encode(what, null), so a subclass override of encode also
 * handles decode calls. The base encode pauses or resumes the focus controller for two transient
 * focus-loss codes and returns null. Once recycle has run, dispatch drops every event.
 */
package app.audio.player;

import android.media.AudioManager;
import android.os.Bundle;
import android.util.SparseArray;

import app.audio.AudioFocusController;
import app.callback.PollCallback;
import app.codec.Recyclable;
import app.codec.ValueMapper;

public abstract class BasePlayer implements ValueMapper<Bundle, Bundle>, Recyclable {

    private PollCallback callback;
    private boolean disposed;

    protected AudioFocusController controller;
    /**
     * Per-key settings Bundles, keyed by int; recycle clears the array and then sets the field to
     * null.
     */
    protected SparseArray<Bundle> adjustGains = new SparseArray<>();

    protected void dispatchDefault(int what) {
        this.dispatch(what, null);
    }

    @Override
    public Bundle decode(int what) {
        return this.encode(what, null);
    }

    public void dispatch(int what, Bundle data) {
        if (disposed) {
            return;
        }
        if (callback == null) {
            return;
        }
        callback.onPoll(this, what, data, null);
    }

    public void setCallback(PollCallback callback) {
        this.callback = callback;
    }

    @Override
    public void recycle() {
        if (disposed) {
            return;
        }
        // Set first, so a repeated recycle returns at once and any later dispatch is dropped.
        disposed = true;

        if (controller != null) {
            controller.release();
        }

        if (adjustGains != null) {
            adjustGains.clear();
        }

        callback = null;
        controller = null;
        adjustGains = null;
    }

    @Override
    public Bundle encode(int how, Bundle data) {
        if (how == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (controller != null) {
                controller.pause();
            }
        }
        if (how == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (controller != null) {
                controller.resume();
            }
        }
        return null;
    }

}
