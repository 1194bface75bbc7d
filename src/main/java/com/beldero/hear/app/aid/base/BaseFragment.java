/*
 * Gives the app's fragments a handle on their host. The activity field is set on attach and
 * cleared on detach, and every helper reads it first, so toasts, UI posts and bundles meant for
 * the host are dropped while the fragment is detached. Bundles built by createArgs carry a code
 * under "what" and go through onBundleReceived to a BluetoothActivity host, which acts on that
 * code.
 */
package com.beldero.hear.app.aid.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.beldero.hear.app.aid.base2.BluetoothActivity;

import app.util.Logger;

/**
 * Base of the app's fragments: hands bundles to the host activity, posts work to the UI thread
 * and keeps the host in activity while attached.
 */
public class BaseFragment extends Fragment {
    protected String tag = "Base-Fragment";
    public Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    /**
     * A bundle carrying "what" = code, for onBundleReceived.
     */
    public Bundle createArgs(int code) {
        Bundle args = new Bundle();
        args.putInt("what", code);
        return args;
    }

    /**
     * Hands the bundle to the host activity, if it is a BluetoothActivity.
     */
    public void onBundleReceived(Bundle bundle) {
        // A detached fragment has a null activity, so the instanceof test also drops the bundle
        // then.
        if (activity instanceof BluetoothActivity) {
            ((BluetoothActivity) activity).onBundleReceived(this, bundle);
        }
    }

    public void runOnUi(Runnable r) {
        // Read once into a local, so a detach on another thread cannot null it between the check
        // and the call.
        Activity a = activity;
        if (a != null && r != null) a.runOnUiThread(r);
    }

    public void log(String msg) {
        Logger.log(tag, msg);
    }

    /**
     * Waits up to millis (0 = for ever) for the thread to end; false if interrupted.
     */
    public boolean joinThread(Thread thread, int millis) {
        // Joining the current thread would wait on itself, so that case returns at once.
        if (thread == null || thread == Thread.currentThread()) return true;
        try {
            thread.join(millis);
            return true;
        } catch (InterruptedException e) {
            // Catching the exception cleared the interrupt flag, so it is set again for the
            // caller.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * True when the fragment takes the back press itself, so the host must not leave.
     */
    public boolean isRetained() {
        return false;
    }

    public void showToastRes(int resId) {
        Activity a = activity;
        if (a != null) Toast.makeText(a, resId, Toast.LENGTH_SHORT).show();
    }
}
