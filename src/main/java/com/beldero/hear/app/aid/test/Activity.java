/*
 * Steers the hearing test from screen to screen: each fragment's bundle comes in through
 * onBundleReceived, whose "what" code picks the next fragment, a device command or a loading
 * dialog. Only one fragment sits in the container at a time, replaced synchronously so posted
 * tasks can find it by tag at once. A stored tone calibration becomes per-frequency gain bundles
 * for the tone screen, and the meter's level is passed on as noise. Saving turns the result
 * records into level and EQ commands for each ear.
 */
package com.beldero.hear.app.aid.test;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.beldero.hear.app.aid.base2.BluetoothActivity;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;

import app.util.BaseUtil;
import app.util.EqualizerUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Hosts the hearing test: home, noise meter, tone test (tones from the phone, or from the hearing
 * aid when it is connected and ready), photo estimate and result. Each fragment reports through
 * onBundleReceived with its code in "what"; a saved result is applied to the hearing aid.
 */
public class Activity extends BluetoothActivity {

    /** Tag of the tone screen; the pure-tone tasks find it under this tag. */
    static final String TAG_PURE_TONE = "tone";
    private static final String TAG_HOME = "home";
    private static final String TAG_METER = "meter";
    private static final String TAG_PHOTO = "photo";
    private static final String TAG_RESULT = "result";

    /**
     * Set first thing in onDestroy; tasks, steps, dialogs and fragment bundles check it so nothing
     * runs on a dying screen.
     */
    boolean destroyed;
    private boolean dual;
    /** Tone type chosen on the home screen (home code + 4), shown after the meter. */
    private int pendingType;
    /**
     * Keyed by test frequency; null until a calibration is read, then handed as it is to every
     * tone screen.
     */
    private SparseArray<Parcelable> adjustHearTestArgs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so log lines from the base class's creation already carry it.
        tag = "Test-Activity";
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_test);
        dual = getIntent().getBooleanExtra("isDual", true);
        final JSONObject calibration = BaseUtil.parseJsonObject(
                getPrefs().getString("calibration", null));
        if (calibration != null) handleResult(2, calibration);
        // On recreation the fragment manager restores the current screen, so the home screen is
        // added only on a fresh start.
        if (savedInstanceState == null) show(new HomeFragment(), TAG_HOME);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Drops every task still posted, so none runs after destroy.
        handler.removeCallbacksAndMessages(null);
        setLoading(this, false);
        super.onDestroy();
    }

    private SharedPreferences getPrefs() {
        return BaseUtil.getSharedPrefs(getApplicationContext(), "settings");
    }

    private void show(Fragment fragment, String name) {
        // commitNow rather than commit, so findFragment by tag works right after show, as the
        // posted tasks need.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_container, fragment, name).commitNow();
    }

    static Fragment findFragment(Activity activity, String name) {
        return activity.getSupportFragmentManager().findFragmentByTag(name);
    }

    static void postDelayed(Activity activity, Runnable r, long delayMillis) {
        if (!activity.destroyed) activity.handler.postDelayed(r, delayMillis);
    }

    static void setLoading(Activity activity, boolean loading) {
        // At most one loading dialog exists; a second show request is ignored, and the user cannot
        // cancel it, so only a hide request or onDestroy closes it.
        if (loading && activity.loadingDialog == null && !activity.destroyed) {
            activity.loadingDialog = new AlertDialog.Builder(activity)
                    .setView(new ProgressBar(activity)).setCancelable(false).create();
            activity.loadingDialog.show();
        }
        if (!loading && activity.loadingDialog != null) {
            activity.loadingDialog.dismiss();
            activity.loadingDialog = null;
        }
    }

    /**
     * Once the link is up, asks the aid for what saving a result needs: its information (bands)
     * and its mode and level status (level count).
     */
    @Override
    protected void onStateChanged(int state) {
        super.onStateChanged(state);
        // States 0 and 1 ask nothing; only properties not yet stored are requested, and the
        // replies land under these names through the base class.
        if (state < 2) return;
        if (getProperty("haInformation") == null) sendCommandResult(-27, null);
        if (getProperty("haModeLevelStatus") == null) sendCommandResult(-31, null);
    }

    /**
     * Result 2 is the tone calibration {error:0, data:[{freq, adjustGain...}]}: each entry becomes
     * the adjustHearTestArgs bundle of its frequency.
     */
    void handleResult(int what, JSONObject data) {
        if (what != 2 || data == null) return;
        final JSONArray items = data.optJSONArray("data");
        if (items == null) return;
        final SparseArray<Parcelable> args = new SparseArray<>();
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.optJSONObject(i);
            // Entries without freq are skipped; every other key becomes a double, and a
            // non-numeric value becomes NaN.
            if (item == null || !item.has("freq")) continue;
            final Bundle b = new Bundle();
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                if (!"freq".equals(key)) b.putDouble(key, item.optDouble(key));
            }
            // Example: {"freq":1000,"adjustGain":2.5} gives args[1000] = {adjustGain: 2.5}; a
            // repeated freq keeps the later entry.
            args.put(item.optInt("freq"), b);
        }
        // The whole array is replaced, even by an empty one when no entry had freq.
        adjustHearTestArgs = args;
    }

    /**
     * The pure-tone start: step 1 holds the tone screen (state 1) while the aid gets ready, step 2
     * releases it (state 2), which plays the first tone.
     */
    void runStep(int step) {
        if (destroyed) return;
        // Steps are posted, not run at once, so they come after the current event; steps other
        // than 1 and 2 do nothing.
        if (step == 1) handler.post(new PureToneLoadTask(this, false));
        if (step == 2) handler.post(new PureToneSyncTask(this, true));
    }

    /**
     * Shows the tone screen of the given type (6 bar, 7 plain, 8 triple, 9 true/false).
     */
    void showStep(int type) {
        if (destroyed) return;
        // The aid plays the tones only when its channel carries the hearing-aid commands (ready).
        final boolean pureTone = isAvailable(6);
        final Bundle args = new Bundle();
        args.putInt("type", type);
        args.putBoolean("isDual", dual);
        args.putBoolean("isHaPureTone", pureTone);
        args.putDouble("extraGain", 0);
        args.putSparseParcelableArray("adjustHearTestArgs", adjustHearTestArgs);
        // noise is 0 unless the meter has reported a level.
        args.putDouble("noise", noise);
        final ToneFragment fragment = new ToneFragment();
        fragment.setArguments(args);
        show(fragment, TAG_PURE_TONE);
        if (pureTone) handler.post(new StartSequenceTask(this));
    }

    private double noise;

    @Override
    public void onBundleReceived(Fragment fragment, Bundle bundle) {
        if (destroyed || bundle == null) return;
        // A bundle without "what" reads Integer.MIN_VALUE, which matches no numbered code.
        final int what = bundle.getInt("what", Integer.MIN_VALUE);
        log("onBundleReceived: " + fragment.getClass().getSimpleName() + " what=" + what);
        if (fragment instanceof HomeFragment) {
            if (what == 1) {
                show(new TestPhotoFragment(), TAG_PHOTO);
            } else {
                // Example: home code 3 gives pendingType 7, which after the meter starts through
                // StepSevenRunnable; code 1 opens the photo estimate instead.
                pendingType = what + 4;
                show(new MeterFragment(), TAG_METER);
            }
        } else if (fragment instanceof MeterFragment) {
            // The meter sends its level as gain; the tone screens read it as noise.
            noise = bundle.getDouble("gain");
            // Types 8 and 7 start through posted runnables; any other type, such as 6 or 9, shows
            // its tone screen at once.
            if (pendingType == 8) handler.post(new StepEightRunnable(this));
            else if (pendingType == 7) handler.post(new StepSevenRunnable(this));
            else showStep(pendingType);
        } else if (fragment instanceof ToneFragment) {
            // Code 1 forwards the tone screen's "data" bundle as device command 48; -1 carries the
            // finished result.
            if (what == 1) sendCommandResult(48, bundle.getBundle("data"));
            if (what == -1) showResult(bundle);
        } else if (fragment instanceof TestPhotoFragment) {
            if (what == 1 || what == 2) setLoading(this, what == 1);
            if (what == -1) showResult(bundle);
        } else if (fragment instanceof ResultFragment) {
            if (what == 1) saveResult(bundle);
            if (what == 2) show(new HomeFragment(), TAG_HOME);
            if (what == 3) showExplain();
            if (what == 4) setLoading(this, true);
        }
    }

    private void showResult(Bundle bundle) {
        final ResultFragment fragment = new ResultFragment();
        fragment.setArguments(bundle);
        show(fragment, TAG_RESULT);
    }

    private void showExplain() {
        final View view = getLayoutInflater().inflate(R.layout.layout_test_explain, null);
        final Dialog dialog = new AlertDialog.Builder(this).setView(view).create();
        // The dialog goes through presentDialog, so the base class's onDestroy dismisses it if it
        // is still open.
        view.findViewById(R.id.close_explain).setOnClickListener(new CloseExplainListener(this, dialog));
        presentDialog(dialog);
    }

    /**
     * Applies the thresholds to the aid (level and EQ per ear from EqualizerUtils.computeEqSettings),
     * marks the test done for the main screen, and closes the test.
     */
    private void saveResult(Bundle bundle) {
        // The loading dialog from result code 4 is hidden first, whatever happens next.
        setLoading(this, false);
        final ArrayList<Bundle> data = bundle.getParcelableArrayList("data");
        final Bundle info = (Bundle) getProperty("haInformation");
        // Without records, "haInformation" or a ready channel nothing is sent to the aid, but the
        // test is still marked done and the screen closes.
        if (data != null && info != null && isChannelReady()) {
            final ArrayList<Bundle> left = new ArrayList<>(), right = new ArrayList<>();
            for (Bundle record : data) {
                // ear 2 is the right ear; any other value counts as left.
                if (record != null) (record.getInt("ear") == 2 ? right : left).add(record);
            }
            final Bundle status = (Bundle) getProperty("haModeLevelStatus");
            final Bundle l = computeEar(left, info, status);
            // With no right-ear records, the left ear's settings serve both ears.
            final Bundle r = right.isEmpty() ? l : computeEar(right, info, status);
            final Bundle levels = new Bundle();
            levels.putInt("levelLeft", l.getInt("level"));
            levels.putInt("levelRight", r.getInt("level"));
            sendCommandResult(38, levels);
            // The EQ command goes only when both ears produced "fine" bands; the level command
            // goes in any case.
            if (l.containsKey("fine") && r.containsKey("fine")) {
                final Bundle eq = new Bundle();
                eq.putBoolean("mode", true);
                eq.putParcelableArrayList("eqLeft", l.getParcelableArrayList("fine"));
                eq.putParcelableArrayList("eqRight", r.getParcelableArrayList("fine"));
                eq.putInt("userPreGainLeft", BaseUtil.roundToInt(l.getDouble("preGain")));
                eq.putInt("userPreGainRight", BaseUtil.roundToInt(r.getDouble("preGain")));
                sendCommandResult(45, eq);
            }
        }
        // apply writes the flag in the background, so finish does not wait for it.
        getPrefs().edit().putBoolean("tested", true).apply();
        finish();
    }

    private Bundle computeEar(ArrayList<Bundle> records, Bundle info, Bundle status) {
        final Bundle args = new Bundle();
        final int[] freq = info.getIntArray("freq");
        // Without bands from the aid the converter's default bands apply.
        args.putIntArray("freq", freq != null ? freq : new int[]{250, 1000, 2000, 4000, 6000});
        args.putParcelableArrayList("data", records);
        if (info.containsKey("prodNum")) args.putInt("prodNum", info.getInt("prodNum"));
        if (status != null) args.putInt("levelCount", status.getInt("levelCount"));
        // getConverter reads the same "haInformation" bundle that saveResult already found
        // non-null, so the converter here is never null.
        return EqualizerUtils.computeEqSettings(args, getConverter());
    }

    @Override
    public void onBackPressed() {
        final Fragment current = getSupportFragmentManager().findFragmentById(R.id.activity_container);
        // A fragment that reports itself retained swallows the back press.
        if (current instanceof com.beldero.hear.app.aid.base.BaseFragment
                && ((com.beldero.hear.app.aid.base.BaseFragment) current).isRetained()) return;
        super.onBackPressed();
    }
}
