/*
 * Shows the About screen. On creation it reads the bundle stored under "haInformation" through
 * BluetoothActivity.getProperty and hands it to AboutInfoRunnable, which fills the firmware and
 * product views on the UI thread. The app version line is written directly. The same runnable is
 * queued again whenever onReceive gets message -36 whose "cmd" is -27. cmdToKey caches the view
 * lookups used by both classes, and the destroyed flag, read through hasBeenDestroyed, lets queued
 * runnables skip their work after onDestroy.
 */
package com.beldero.hear.app.aid.info;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beldero.hear.app.aid.ResourceIds;
import com.beldero.hear.app.aid.base2.BaseActivity;
import com.beldero.hear.app.aid.base2.BluetoothActivity;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;

import java.util.HashMap;

public final class AboutActivity extends BaseActivity {
    private boolean destroyed;
    private HashMap<Integer, View> viewCache;

    /**
     * Static accessor so AboutInfoRunnable can read the private destroyed flag.
     */
    public static final boolean hasBeenDestroyed(AboutActivity activity) {
        return activity.destroyed;
    }

    public static final Object loadInfo(String name) {
        return BluetoothActivity.getProperty(name);
    }

    private void showInfo(Bundle data) {
        runOnUiThread(new AboutInfoRunnable(this, data));
    }

    @Override
    protected void onReceive(int what, Bundle args) {
        super.onReceive(what, args);

        // A null args bundle is skipped before any key is read.
        if (args != null && -36 == what) {
            final int action = args.getInt("cmd");

            if (-27 == action) {
                showInfo(args);
            }
        }
    }

    // Finds a view by id once and keeps it for later lookups.
    public View cmdToKey(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        // A null lookup is stored too, but get then returns null again, so a missing view is
        // searched for again on every call.
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    protected void setupContent() {
        super.setupContent();

        this.setContentView(R.layout.activity_layout_about);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "About-Activity";
        setTitle(R.string.title_about);

        // The cast throws if the property holds something other than a Bundle; a null property
        // passes and leaves the info views empty.
        showInfo((Bundle) loadInfo("haInformation"));

        final TextView app = (TextView) cmdToKey(ResourceIds.about_app_ver);
        app.setText(getString(R.string.about_app_version, "1.0.5"));
    }

    @Override
    protected void onDestroy() {
        // Repeated calls return early, so super.onDestroy runs once per instance.
        if (destroyed) return;
        else    destroyed = true;

        super.onDestroy();
    }

}
