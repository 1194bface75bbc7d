package phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldero.hear.lib.bluetooth.comb.Service;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import keystore.AndroidKeyStoreStandIn;
import standin.HearingAidStandIn;

/**
 * Stand-in for the phone (the start command, run under Robolectric): pairs the stand-in hearing
 * aid, binds the app's Service, launches the manifest's launcher activity, performs the taps and
 * text entries given in -Dtaps (comma separated, "\," for a comma inside one: a view id name taps
 * it, name#N the Nth shown view of that id, or else the view showing that text; long:name presses
 * it long; name=text types into it (name=N drags a slider to step N); "back" presses back, "wait"
 * lets 5 s pass) and prints every screen it reaches, as it first shows and after each tap. The
 * room's sound that the phone's microphone hears is set by -Dphone.room.db (see RoomSound).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The request code of each screen that was started for a result. */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();

    /**
     * Makes bindService hand out the app's Service, as the system would, with the phone's key
     * store in place and the Bluetooth permission granted.
     */
    public static Service startService() {
        AndroidKeyStoreStandIn.install();
        // The licence authority is looked for on this machine only (nothing listens there: refused).
        if (System.getProperty("hear.auth.url") == null) System.setProperty("hear.auth.url", "http://127.0.0.1:9/api/GetAuthorityByMacAddr");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Service service = Robolectric.buildService(Service.class).create().get();
        IBinder binder = service.onBind(new Intent(app, Service.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service.class), binder);
        return service;
    }

    /**
     * Lets the app run, as settle does, until the condition holds (at most 30 s of app time).
     */
    public static void await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) settle(100);
        if (!condition.getAsBoolean()) throw new AssertionError("the app did not get there in time");
    }

    /**
     * Lets posted work, delayed work up to the given time, and the Service's threads run.
     */
    public static void settle(long millis) {
        // Each 100 ms of main-looper time gives the Service's threads only 20 ms of real time.
        // Background work therefore advances more slowly against app time than on a phone, where
        // the two are the same.
        for (long t = 0; t <= millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        HearingAidStandIn.install();
        // The result screen's upload goes to the audiogram stand-in unless -Dhear.audiogram.url is given.
        if (System.getProperty("hear.audiogram.url") == null) audiogram.AudiogramServer.start(0);
        RoomSound.install();
        startService();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        settle(2000);
        print();
        String taps = System.getProperty("taps", "");
        for (String tap : taps.split("(?<!\\\\),")) {
            tap = tap.trim().replace("\\,", ",");
            if (tap.isEmpty()) continue;
            System.out.println(">> " + tap);
            perform(tap);
            settle(2000);
            follow();
            print();
        }
    }

    private void open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The new screen is created, started and resumed while the screen below stays resumed.
            // A phone pauses and stops the covered screen first.
            stack.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            System.out.println("   (no such screen: " + intent.getComponent().getClassName() + ")");
            return;
        }
        print();
    }

    /** Opens the screens the app started; prints intents that leave the app. */
    private void follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ComponentName c = next.getComponent();
            Activity from = top();
            ShadowActivity.IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
            if (forResult != null && !forResult.intent.filterEquals(next)) forResult = null;
            if (forResult != null) shadowOf(from).getNextStartedActivityForResult();
            if (c != null && c.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                open(next);
                if (forResult != null && top() != from) requestCodes.put(top(), forResult.requestCode);
                settle(2000);
            } else {
                // Intents for other packages are only printed and nothing opens, where a phone
                // would hand them to the other app.
                System.out.println("   started outside the app: " + next);
            }
        }
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            // The finished screen is paused, stopped and destroyed before the screen below
            // restarts. On a phone, the finished screen stops and is destroyed only after the one
            // below has resumed.
            Activity done = stack.pop().pause().stop().destroy().get();
            Integer requestCode = requestCodes.remove(done);
            if (stack.isEmpty()) continue;
            // As the system does: the screen below gets the result before it resumes.
            stack.peek().restart();
            if (requestCode != null) {
                shadowOf(top()).internalCallDispatchActivityResult(null, requestCode,
                        shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            stack.peek().resume();
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** The dialog showing over the top screen, if any: the last shown of those still showing. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && ofTop(d.getContext())) return d;
        }
        return null;
    }

    /** The popup window (a drop-down list) showing over the top screen, if any. */
    private PopupWindow popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() && p.getContentView() != null && ofTop(p.getContentView().getContext()) ? p : null;
    }

    private boolean ofTop(Context c) {
        while (c instanceof ContextWrapper && c != top()) c = ((ContextWrapper) c).getBaseContext();
        return c == top();
    }

    /** What a finger reaches: the popup on top, else the dialog on top, else the screen. */
    private View front() {
        if (popup() != null) return popup().getContentView().getRootView();
        if (dialog() != null) return dialog().getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    private void perform(String tap) {
        Activity a = top();
        if (a == null) return;
        if (tap.equals("back")) {
            if (popup() != null) popup().dismiss();
            else if (dialog() != null) dialog().dismiss();
            else a.onBackPressed();
            return;
        }
        if (tap.equals("wait")) {
            settle(5000);
            return;
        }
        boolean longPress = tap.startsWith("long:");
        String name = longPress ? tap.substring(5) : tap, text = null;
        int eq = name.indexOf('=');
        if (eq > 0) {
            text = name.substring(eq + 1);
            name = name.substring(0, eq);
        }
        int nth = 0, hash = name.lastIndexOf('#');
        if (hash > 0 && name.substring(hash + 1).matches("[0-9]+")) {
            nth = Integer.parseInt(name.substring(hash + 1));
            name = name.substring(0, hash);
        }
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        View root = front();
        List<View> found = new ArrayList<>();
        if (id != 0) collect(root, id, found);
        View v = nth > 0 ? (nth <= found.size() ? found.get(nth - 1) : null) : null;
        for (int i = 0; nth == 0 && i < found.size() && v == null; i++) if (found.get(i).isEnabled()) v = found.get(i);
        if (v == null && nth == 0 && !found.isEmpty()) v = found.get(0);
        if (v == null && id != 0 && shadowOf(a).clickMenuItem(id)) return;
        if (v == null && text == null) v = findByText(root, name);
        if (v == null) {
            System.out.println("   (no view " + tap + " on this screen)");
        } else if (!v.isEnabled()) {
            System.out.println("   (" + tap + " is disabled: nothing happens)");
        } else if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            if (longPress) v.performLongClick();
            else list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else if (text != null && v instanceof SeekBar) {
            drag((SeekBar) v, Integer.parseInt(text));
        } else if (text != null) {
            ((TextView) v).setText(text);
        } else if (longPress) {
            v.performLongClick();
        } else {
            v.performClick();
        }
    }

    /** Drags the bar to progress as a finger does: start, move (from the user), release. */
    public static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        // The progress jumps straight to the target step as a single user change, where a real
        // finger passes through the steps in between.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        l.onStopTrackingTouch(bar);
    }

    /** The shown views with the id, in the order they are printed (list rows repeat their ids). */
    private static void collect(View v, int id, List<View> found) {
        if (!v.isShown()) return;
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), id, found);
        }
    }

    /** A shown view whose text is the given one, for controls without an id (list items). */
    private static View findByText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findByText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void print() {
        Activity a = top();
        if (a == null) {
            System.out.println("== (no screen: the app has closed)");
            return;
        }
        System.out.println("== " + a.getClass().getName() + " \"" + a.getTitle() + "\"");
        printViews(a.getWindow().getDecorView(), "   ");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing() || !ofTop(d.getContext())) continue;
            System.out.println("   [dialog]");
            printViews(d.getWindow().getDecorView(), "     ");
        }
        if (popup() != null) {
            System.out.println("   [popup list]");
            printViews(popup().getContentView().getRootView(), "     ");
        }
    }

    private static void printViews(View v, String indent) {
        if (!v.isShown()) return;
        String id = null;
        if ((v.getId() >>> 24) == 0x7f) {
            try {
                if (v.getResources().getResourcePackageName(v.getId()).equals(v.getContext().getPackageName())) {
                    id = v.getResources().getResourceEntryName(v.getId());
                }
            } catch (RuntimeException e) {
                id = null;
            }
        }
        StringBuilder line = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof CompoundButton) line.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
        if (v instanceof ProgressBar) {
            ProgressBar p = (ProgressBar) v;
            line.append(" progress=").append(p.getProgress()).append('/').append(p.getMax());
        }
        if (!v.isEnabled()) line.append(" (disabled)");
        // Plain containers are left out; controls and text are shown.
        boolean container = v instanceof ViewGroup && !v.isClickable();
        if (line.length() > 0 || (id != null && !container)) {
            System.out.println(indent + (id == null ? v.getClass().getSimpleName() : id) + line);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printViews(g.getChildAt(i), indent);
        }
    }
}
