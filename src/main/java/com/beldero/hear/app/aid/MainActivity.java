/*
 * Drives the launcher through its start pages using a handler and shared preferences. onCreate
 * shows the splash page, and one second later shows either the policy page or, if the policy was
 * accepted earlier, the remind step. Reaching the options page marks the activity as migrated,
 * refreshes the device state and starts a one-time version check on a worker thread. Static
 * helpers that take the activity as a parameter reach its private state. Debug tones run on their
 * own threads, and onDestroy clears the handler, the dialog and the store list.
 */
package com.beldero.hear.app.aid;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.beldero.hear.app.aid.base2.BluetoothActivity;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;

import app.util.BaseUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: pages splash (2), policy (3), remind (4) and options (1); the options open the
 * hearing-aid settings, the pairing guide and the hearing test. The store-update dialog and the
 * debug tones start here too.
 */
public final class MainActivity extends BluetoothActivity {
    /**
     * Set at the start of onDestroy. showStores checks it, so no dialog opens on a dead activity.
     */
    private boolean destroyed;
    /**
     * Only showPage(1) sets it, and nothing resets it.
     */
    private boolean migrated;
    /**
     * Keeps the version check to one successful start for each activity instance.
     */
    private boolean updateChecked;
    /**
     * At most one dialog at a time: showStores dismisses the old dialog before storing the new
     * one.
     */
    private Dialog dialog;
    /**
     * Null until a version reply with stores arrives, and cleared again in onDestroy.
     */
    private JSONArray stores;
    /**
     * Created lazily on the first cmdToKey call.
     */
    private HashMap<Integer, View> viewCache;
    /**
     * A main-looper handler for the delayed splash switch. onDestroy removes everything posted to
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    static boolean isDestroyed(MainActivity activity) {
        return activity.destroyed;
    }

    static SharedPreferences getPrefs(MainActivity activity, String name) {
        return BaseUtil.getSharedPrefs(activity, name);
    }

    /**
     * Shows one page: 1 options, 2 splash, 3 policy, 4 remind.
     */
    static void showPage(MainActivity activity, int page) {
        // Index i is page i + 1, so page 3 shows main_policy and hides the other three. A number
        // outside 1 to 4 hides all four pages.
        final int[] pages = {ResourceIds.main_option, ResourceIds.main_splash, ResourceIds.main_policy, ResourceIds.main_remind};
        for (int i = 0; i < pages.length; i++) {
            activity.cmdToKey(pages[i]).setVisibility(i + 1 == page ? View.VISIBLE : View.GONE);
        }
        // Only the options page starts the state refresh and the version check. Later visits reach
        // checkVersion again, but it returns early once the check has run.
        if (page == 1) {
            activity.migrated = true;
            // run() is called directly, so the refresh happens at once on the caller's thread.
            new DeviceStateRunnable(activity).run();
            activity.checkVersion();
        }
    }

    /**
     * A device command (48 = pure tone) through the channel.
     */
    static void sendCommand(MainActivity activity, int cmd, Bundle data) {
        activity.sendCommandResult(cmd, data);
    }

    static boolean checkLinked(MainActivity activity) {
        return activity.isDeviceConnected();
    }

    /**
     * The hearing test has been done once (settings/tested).
     */
    static boolean isTested(MainActivity activity) {
        // Returns false when the key was never stored.
        return getPrefs(activity, "settings").getBoolean("tested", false);
    }

    /**
     * The user has come through the start pages to the options.
     */
    static boolean isMigrated(MainActivity activity) {
        return activity.migrated;
    }

    static void onOptionClick(MainActivity activity, View v) {
        final int id = v.getId();
        if (id == ResourceIds.policy_agree) {
            // The policy is accepted only with its box ticked.
            if (!((CompoundButton) activity.cmdToKey(ResourceIds.policy_choice)).isChecked()) return;
            // onCreate reads this flag, so the next launch skips the policy page.
            getPrefs(activity, "settings").edit().putBoolean("policy", true).apply();
            // Called directly, so the remind step follows at once.
            new RemindRunnable(activity).run();
        } else if (id == ResourceIds.remind_next) {
            // A ticked box stores remind = false. The options page is shown either way.
            if (((CompoundButton) activity.cmdToKey(ResourceIds.remind_choice)).isChecked()) {
                getPrefs(activity, "settings").edit().putBoolean("remind", false).apply();
            }
            showPage(activity, 1);
        } else if (id == ResourceIds.option_func) {
            // Screens are named by class-name strings, so renaming a target class still compiles
            // but fails only when the screen is started.
            activity.startScreen(new Intent().setClassName(activity, "com.beldero.hear.app.aid.func.Activity").putExtra("isDual", true));
        } else if (id == ResourceIds.option_pair) {
            activity.startScreen(new Intent().setClassName(activity, "com.beldero.hear.app.aid.pair.Activity"));
        } else if (id == ResourceIds.option_test) {
            activity.startScreen(new Intent().setClassName(activity, "com.beldero.hear.app.aid.test.Activity").putExtra("isDual", true));
        }
        // The options' checked state is a highlight that only DeviceStateRunnable sets.
        if (v instanceof CompoundButton) new DeviceStateRunnable(activity).run();
    }

    static Dialog getDialog(MainActivity activity) {
        return activity.dialog;
    }

    static void setDialog(MainActivity activity, Dialog dialog) {
        activity.dialog = dialog;
    }

    static void setStores(MainActivity activity, JSONArray stores) {
        activity.stores = stores;
    }

    /**
     * The update dialog: one entry for each store, and "next time".
     */
    static void showStores(MainActivity activity) {
        // Does nothing after destroy or before a reply has filled the store list.
        if (activity.destroyed || activity.stores == null) return;
        final View view = AidUi.helper.buildUpdateView(activity, activity.stores, new UpdateClickAction(activity));
        // If the helper builds no view, no dialog is shown.
        if (view == null) return;
        final Dialog dlg = new AlertDialog.Builder(activity).setView(view).create();
        // The dismiss listener is attached before show(), so it runs however the dialog is closed.
        dlg.setOnDismissListener(new ThumbnailCleaner(view));
        if (activity.dialog != null) activity.dialog.dismiss();
        activity.dialog = dlg;
        dlg.show();
    }

    /**
     * The store-version reply (action 2): a JSON array of the stores that offer a newer version.
     */
    static void sendResponse(MainActivity activity, Bundle data, Response response) {
        // Only a successful reply to action 2 is used; every other case is ignored silently.
        if (data == null || data.getInt("action") != 2 || response == null || !response.isSuccessful()) return;
        final JSONArray list;
        try {
            // The whole body is read as text here, on the OkHttp thread; a read error drops the
            // reply.
            list = BaseUtil.parseJsonArray(response.body().string());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // This runs on a worker thread, so the dialog work is posted to the UI thread. An empty
        // list shows nothing.
        if (list != null && list.length() > 0) activity.runOnUiThread(new ApplyJsonRunnable(activity, list));
    }

    static Request buildRequest(MainActivity activity, Bundle data) {
        // The body is the "data" string of the Bundle, or "[]" when it is absent.
        return new Request.Builder().url("http://hearing-service.example/api/hs/PostJudgeStoreAppVer")
                .post(RequestBody.create(MediaType.parse("application/json"), data.getString("data", "[]")))
                .build();
    }

    static void handleResponse(MainActivity activity, Bundle data, Response response) {
        sendResponse(activity, data, response);
    }

    // Finds a view by id once and keeps it for later lookups.
    @Override
    public View cmdToKey(int id) {
        // The cache is never cleared, so it matches the views only while the layout set in
        // setupContent stays in place.
        if (viewCache == null) viewCache = new HashMap<>();
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * The debug dispatcher: shows page n.
     */
    void onDebugNumber(int n) {
        log("onDebugNumber: " + n);
        // Numbers outside 1 to 4 are only logged.
        if (n >= 1 && n <= 4) showPage(this, n);
    }

    /**
     * Asks once for the stores that offer a newer version; the reply comes on a worker thread.
     */
    private void checkVersion() {
        // When there is no network, updateChecked stays false, so a later visit to the options
        // page tries again.
        if (updateChecked || !BaseUtil.isNetworkConnected(this)) return;
        updateChecked = true;
        // The request lists one store entry, built from this app's package name.
        final JSONArray list = new JSONArray();
        try {
            list.put(new JSONObject().put("Store", "Google")
                    .put("Url", "https://play.google.com/store/apps/details?id=" + getPackageName()));
        } catch (JSONException e) {
            // put with string values does not throw here, so a JSONException would mean a
            // programming error and is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // The network call runs off the main thread, and its reply comes back through
        // sendResponse.
        new Thread(new VersionCheckRunnable(this, list), "VersionCheck").start();
    }

    /**
     * Debug actions, by their place in main_debug_items: tones through the hearing aid at 1 kHz,
     * and the remind page.
     */
    private void runDebug(int which) {
        // Every tone action uses 1000 Hz.
        final int freq = 1000;
        // An index here matches an item's position in main_debug_items, so reordering either one
        // breaks the mapping. The Bundles are created fresh on each call.
        final Runnable[] actions = {
                new ZeroLevelRunnable(this),
                new MaxLevelRunnable(this, freq),
                new MinLevelRunnable(this, freq),
                new BandGainRunnable(this, freq),
                new ShowPageRunnable(this),
                new MaxLevelBundleRunnable(this, new Bundle(), freq),
                new MinLevelBundleRunnable(this, new Bundle(), freq)
        };
        // Index 4 changes views, so it runs on the UI thread; the others each get a new thread.
        // For example, which = 1 runs MaxLevelRunnable on a DebugTone thread, and an index out of
        // range runs nothing.
        if (which == 4) runOnUiThread(actions[which]);
        else if (which >= 0 && which < actions.length) new Thread(actions[which], "DebugTone").start();
    }

    @Override
    protected void setupContent() {
        // The base setup runs before this activity's layout is set.
        super.setupContent();
        setContentView(R.layout.activity_layout_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "Main-Activity";
        // Leaving the app from here closes the link to the hearing aid.
        sppCloseFlag = true;

        ((TextView) findViewById(R.id.splash_app_ver)).setText(getString(R.string.main_app_version, "1.0.5"));
        // One listener instance is shared by all five controls.
        final View.OnClickListener listener = new ViewClickListener(this);
        final int[] keyIds = {ResourceIds.policy_agree, ResourceIds.remind_next,
                ResourceIds.option_func, ResourceIds.option_pair, ResourceIds.option_test};
        for (int k : keyIds) cmdToKey(k).setOnClickListener(listener);

        // Bluetooth (Android 12 on) and the noise meter's microphone are granted at run time.
        final ArrayList<String> missing = new ArrayList<>();
        // Only permissions not yet granted are requested, under request code 1, and the answer
        // arrives in onRequestPermissionsResult.
        for (String p : new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO}) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (!missing.isEmpty()) ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);

        // The splash page is shown first, before the delayed switch.
        showPage(this, 2);
        final boolean accepted = getPrefs(this, "settings").getBoolean("policy", false);
        // The policy flag is read once, here. After one second, either the remind step or the
        // policy page follows; onDestroy cancels the switch if it has not run yet.
        handler.postDelayed(accepted ? new RemindRunnable(this) : () -> showPage(this, 3), 1000L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The refresh happens only when the options page is visible, because only that page shows
        // the device state.
        if (cmdToKey(ResourceIds.main_option).getVisibility() == View.VISIBLE) new DeviceStateRunnable(this).run();
    }

    /**
     * Link changes (-30 A2DP, -34 SPP, -29 ready) refresh the device state on the options page.
     */
    @Override
    protected void onReceive(int what, Bundle bundle) {
        super.onReceive(what, bundle);
        // All other event codes only reach the base class.
        if (what == -29 || what == -30 || what == -34) new DeviceStateRunnable(this).run();
    }

    @Override
    protected void onStateChanged(int state) {
        super.onStateChanged(state);
        // Every state change refreshes the device state, whatever the new state is.
        new DeviceStateRunnable(this).run();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_bluetooth) {
            startScreen(new Intent().setClassName(this, "com.beldero.hear.app.aid.info.HelpActivity"));
        } else if (id == R.id.action_debug) {
            presentDialog(new AlertDialog.Builder(this)
                    .setItems(R.array.main_debug_items, (d, which) -> runDebug(which))
                    .create());
        } else {
            // Items not handled here go to the base class, which decides the return value.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The link could not start without Bluetooth: start it again (code 4) once it is granted.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            // The loop is bounded by both arrays. sendCommand(4, null) is the inherited
            // two-argument instance method, not the static three-argument helper of the same name.
            if (Manifest.permission.BLUETOOTH_CONNECT.equals(permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) sendCommand(4, null);
        }
    }

    @Override
    protected void onDestroy() {
        // Set before anything else, so work still in flight sees that the activity is closing.
        destroyed = true;
        // Cancels the pending splash switch if it has not run yet.
        handler.removeCallbacksAndMessages(null);
        // A dialog still showing is dismissed, so it does not outlive the activity.
        if (dialog != null) dialog.dismiss();
        dialog = null;
        stores = null;
        // The base class is torn down last, after this activity's own cleanup.
        super.onDestroy();
    }
}
