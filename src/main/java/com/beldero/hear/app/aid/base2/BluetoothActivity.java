/*
 * Connects each screen to the Bluetooth Service and shares one process-wide state between screens.
 * onCreate lays out the toolbar frame, lets the subclass fill the container, borrows the session
 * screen's Transport and binds the Service; onServiceConnected then takes the Service's own
 * Transport and reports the link state. Service events arrive through onPoll on other threads and
 * reach dispatchEvent on the UI thread, which stores device replies as properties before the
 * subclass hooks run. Subclasses override the empty hooks and reach the device through the send
 * and request helpers, which yield null or -1 while no Transport is held.
 */
package com.beldero.hear.app.aid.base2;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;
import com.beldero.hear.lib.bluetooth.comb.Service;

import app.audio.equalizer.EqualizerProcessor;
import app.callback.PollCallback;
import app.util.BaseUtil;
import app.util.Logger;
import sdk.base.core.app.transport.Transport;

/**
 * Base of every screen: binds the Bluetooth Service and keeps its Transport, moves the Service's
 * events to the UI thread, keeps the device's replies in a process-wide property store, and puts
 * each screen's layout under the toolbar of activity_layout_base.
 */
public abstract class BluetoothActivity extends AppCompatActivity implements ServiceConnection, PollCallback {
    /**
     * Static, so stored replies outlive the screen that received them and every screen reads the
     * same values; dispatchEvent only replaces entries.
     */
    private static final Bundle properties = new Bundle();
    /** The first screen bound (MainActivity in the app): its binding holds the Service's session. */
    private static BluetoothActivity session;

    protected String tag = "Bluetooth-Activity";
    /** When set, finishing this screen closes the SPP link. */
    protected boolean sppCloseFlag = false;
    /**
     * Null before the Service binds unless borrowed from session, and null again after a
     * disconnect or onDestroy; every helper checks it.
     */
    private Transport transport;
    private boolean bound;
    private Dialog dialog;
    private ViewGroup container;

    /**
     * The property name a device reply is kept under, keyed by the reply's "cmd"; null for others.
     */
    private static String propertyName(int cmd) {
        // Example: a reply with cmd -31 is kept as "haModeLevelStatus"; a cmd outside these five
        // returns null and the reply is not stored.
        switch (cmd) {
            case -27: return "haInformation";
            case -31: return "haModeLevelStatus";
            case -28: return "haLowCutGain";
            case -32: return "haUserEqAndPreGain";
            case -35: return "haInrParameters";
            default: return null;
        }
    }

    public static Object getProperty(String name) {
        return properties.get(name);
    }

    public static <T> T getPropertyOr(String name, T def) {
        return BaseUtil.getBundleValue(properties, name, def);
    }

    public static Bundle getProperties() {
        return properties;
    }

    /**
     * An equalizer converter for the connected device (its band frequencies and sample rate).
     */
    public static EqualizerProcessor getConverter() {
        Bundle info = (Bundle) getProperty("haInformation");
        // Null until an "haInformation" reply has been stored; each call builds a new converter.
        return info == null ? null : new EqualizerProcessor(info);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base layout goes through super because the override below inflates into container,
        // which is not set yet.
        super.setContentView(R.layout.activity_layout_base);
        setSupportActionBar((Toolbar) findViewById(R.id.activity_toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // container must be assigned before setupContent, since a subclass's setContentView there
        // inflates into it.
        container = findViewById(R.id.activity_container);
        setupContent();
        // A screen opened over the running app has the session's Transport from the start; a
        // screen of another Application (Robolectric makes one each test) does not.
        if (session != null && session.getApplication() == getApplication()) transport = session.transport;
        if (transport != null) transport.addCallback(this);
        bound = bindService(new Intent(this, Service.class), this, BIND_AUTO_CREATE);
    }

    /**
     * Sets the screen's own layout; subclasses call setContentView here.
     */
    protected void setupContent() {
    }

    @Override
    public void setContentView(int layoutResID) {
        container.removeAllViews();
        getLayoutInflater().inflate(layoutResID, container, true);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        TextView t = findViewById(R.id.activity_title);
        if (t != null) t.setText(title);
    }

    @Override
    protected void onDestroy() {
        closeDialog();
        if (transport != null) {
            transport.removeCallback(this);
            // Command 20 goes out only when the screen is finishing, not when it is destroyed for
            // a configuration change, and only if isSppClosing agrees.
            if (isFinishing() && isSppClosing(false)) transport.sendCommand(20, null);
        }
        transport = null;
        // The session role is given up here, so the next screen to connect takes it in
        // onServiceConnected.
        if (session == this) session = null;
        if (bound) unbindService(this);
        bound = false;
        super.onDestroy();
    }

    /**
     * Whether finishing this screen closes the SPP link; gattClosing is set when the link closes
     * on its own.
     */
    protected boolean isSppClosing(boolean gattClosing) {
        return sppCloseFlag;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only the in-process LocalBinder carries the Service; any other binder is ignored and
        // transport keeps its borrowed value.
        if (!(service instanceof Service.LocalBinder)) return;
        transport = ((Service.LocalBinder) service).getService();
        transport.addCallback(this);
        // The first screen to connect in this Application becomes session; a leftover session from
        // another Application is replaced.
        if (session == null || session.getApplication() != getApplication()) session = this;
        // Worked example: a Transport that supports 6 reports 3 (ready); one that supports 2 but
        // not 6 reports 2 (SPP up); one that supports neither reports 0.
        onStateChanged(isAvailable(6) ? 3 : isAvailable(2) ? 2 : 0);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        transport = null;
        onStateChanged(0);
    }

    /**
     * Service events come on its threads; they are handled on the UI thread.
     */
    @Override
    public void onPoll(Object source, final int code, final Bundle bundle, Object extra) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Runnable may run after the screen is destroyed, so events queued before
                // onDestroy are dropped here.
                if (!isDestroyed()) dispatchEvent(code, bundle);
            }
        });
    }

    void dispatchEvent(int code, Bundle bundle) {
        // A poll tick goes only to onDataEvent and never reaches onReceive.
        if (code == -2) {
            onDataEvent(bundle);
            return;
        }
        if (code == -36 && bundle != null) {
            int cmd = bundle.getInt("cmd", Integer.MIN_VALUE);
            String name = propertyName(cmd);
            if (name != null) {
                // A deep copy is stored, and onPropertyChanged fires before onReceive, so
                // onReceive already sees the fresh property.
                properties.putBundle(name, BaseUtil.deepCopyBundle(cmd, bundle));
                onPropertyChanged(name, 4);
            }
        }
        onReceive(code, bundle);
        // For -34, onStateChanged follows onReceive, with the state read from the bundle (0 when
        // absent).
        if (code == -34 && bundle != null) onStateChanged(bundle.getInt("state"));
        if (code == -29) {
            // The link is ready: the session asks once for what the settings screens show.
            if (session == this) for (int cmd : new int[]{-27, -28, -32, -35}) sendCommandResult(cmd, null);
            onStateChanged(3);
        }
    }

    /** A device reply was stored under name; state 4 = fresh from the device. */
    protected void onPropertyChanged(String name, int state) {
    }

    /** A poll tick (-2). */
    protected void onDataEvent(Bundle data) {
    }

    /** Every Service event but the poll tick: -29, -30, -31, -33, -34, -35, -36. */
    protected void onReceive(int what, Bundle bundle) {
    }

    /** Link state: 0 down, 1 connecting, 2 SPP up, 3 device ready. */
    protected void onStateChanged(int state) {
    }

    /** The A2DP link event (-30, "state"). */
    protected void onDeviceEvent(int code, Bundle bundle) {
        log("onDeviceEvent: code=" + code + ", state=" + (bundle == null ? null : bundle.get("state")));
    }

    /**
     * A fragment of this screen hands on a bundle (BaseFragment.onBundleReceived).
     */
    public void onBundleReceived(Fragment fragment, Bundle bundle) {
    }

    /**
     * Sends a device command through the channel: 1 sent, 0 refused, -1 no Service.
     */
    protected int sendCommandResult(int cmd, Bundle params) {
        if (transport == null) return -1;
        return transport.dispatch(cmd, params) ? 1 : 0;
    }

    /** A control command of the Service (start/stop, poll, connect ...). */
    protected Bundle sendCommand(int cmd, Bundle params) {
        return transport == null ? null : transport.sendCommand(cmd, params);
    }

    protected Bundle requestCommand(int code) {
        return transport == null ? null : transport.queryBundle(code);
    }

    public boolean isDeviceConnected() {
        return isAvailable(2);
    }

    protected boolean isChannelReady() {
        return isAvailable(2);
    }

    protected boolean isAvailable(int code) {
        // isDeviceConnected and isChannelReady both come down to this test with code 2; code 6
        // marks the ready state in onServiceConnected.
        return transport != null && transport.supports(code);
    }

    public View cmdToKey(int id) {
        return findViewById(id);
    }

    /**
     * The view found by each id in turn inside the one before.
     */
    protected <T extends View> T findViewByIds(int... ids) {
        // Example: ids (a, b) find view a in the decor view and then view b inside it.
        return BaseUtil.findNestedView(getWindow().getDecorView(), ids);
    }

    /**
     * Makes the bar report its progress again, so that labels fed by its listener follow a
     * progress set in code.
     */
    protected void adjustSeekBar(SeekBar bar) {
        if (bar == null) return;
        int p = bar.getProgress();
        // Worked example: progress 50 of 100 goes to 51 and back to 50; at the maximum, 100 goes
        // to 99 and back. Setting the same value alone would not call the listener.
        bar.setProgress(p < bar.getMax() ? p + 1 : p - 1);
        bar.setProgress(p);
    }

    /**
     * Shows the dialog as this screen's one dialog, closing the one before.
     */
    protected void presentDialog(Dialog d) {
        closeDialog();
        dialog = d;
        if (d != null) d.show();
    }

    public void closeDialog() {
        Dialog d = dialog;
        // The field is cleared before dismiss, so a call made while dismissing sees no dialog.
        dialog = null;
        if (d != null && d.isShowing()) d.dismiss();
    }

    protected void openActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    protected void startScreen(Intent intent) {
        startActivity(intent);
    }

    public void log(String msg) {
        Logger.log(tag, msg);
    }

    public void runOnUi(Runnable r) {
        runOnUiThread(r);
    }
}
