/*
 * Drives MainActivity in Robolectric from the launcher intent through the policy and reminder
 * pages to the options page. It then checks which screens the options start, how the update dialog
 * behaves and how the state of HearingAidStandIn shows. Choices persist in the "settings"
 * preferences. BluetoothActivity's property map and the installed HearingAidStandIn are
 * process-wide, so tearDown clears both after each test. Tests that need a connected aid install
 * HearingAidStandIn and start the service through StartApp before launching, then wait on the
 * device_state text.
 */
package com.beldero.hear.app.aid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldero.hear.app.aid.base2.BluetoothActivity;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;
import com.beldero.hear.lib.bluetooth.comb.Service;

import org.junit.After;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import phone.StartApp;
import standin.HearingAidStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Both are static, so without this step a connected aid or a cached property would carry
        // into the next test.
        HearingAidStandIn.uninstall();
        BluetoothActivity.getProperties().clear();
    }

    private MainActivity launch() {
        // This is the intent the launcher would send, so the activity starts as on a normal app
        // start; setup takes it through create, start and resume.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = (MainActivity) Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The settle lets the splash give way, so the first page is already showing when the test
        // looks.
        StartApp.settle(1500);
        return a;
    }

    private static boolean shown(MainActivity a, int id) {
        // INVISIBLE and GONE both count as not shown.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void tap(MainActivity a, int id) {
        a.findViewById(id).performClick();
        // A settle follows each tap, so the page change the tap posts has happened before the next
        // check.
        StartApp.settle(500);
    }

    private boolean setting(String key, boolean def) {
        // Mode 0 is MODE_PRIVATE. Each test passes the opposite of the value it expects as the
        // default, so a key that was never written fails the assertion.
        return app.getSharedPreferences("settings", 0).getBoolean(key, def);
    }

    @Test
    public void startPagesLeadToTheOptionsAndKeepTheChoices() {
        MainActivity a = launch();
        assertTrue(shown(a, R.id.main_policy));
        tap(a, R.id.policy_choice);
        tap(a, R.id.policy_agree);
        assertTrue(shown(a, R.id.main_remind));
        tap(a, R.id.remind_choice);
        tap(a, R.id.remind_next);
        assertTrue(shown(a, R.id.main_option));
        assertFalse(shown(a, R.id.main_remind));
        assertTrue(setting("policy", false));
        assertFalse(setting("remind", true));

        // Next start: policy accepted and reminder off go straight from the splash to the options.
        MainActivity again = launch();
        assertTrue(shown(again, R.id.main_option));
    }

    @Test
    public void policyIsNotAcceptedWithoutItsBoxTicked() {
        MainActivity a = launch();
        // Agree is tapped without first ticking policy_choice, so the page stays and "policy" is
        // never stored.
        tap(a, R.id.policy_agree);
        assertTrue(shown(a, R.id.main_policy));
        assertFalse(setting("policy", false));
    }

    /**
     * This is the shortest path to the options page: it ticks the policy box but skips the
     * reminder box before pressing next.
     */
    private MainActivity toOptions() {
        MainActivity a = launch();
        tap(a, R.id.policy_choice);
        tap(a, R.id.policy_agree);
        tap(a, R.id.remind_next);
        return a;
    }

    @Test
    public void optionsOpenSettingsPairingAndTest() {
        MainActivity a = toOptions();
        String[] screens = {"func.Activity", "pair.Activity", "test.Activity"};
        int[] options = {R.id.option_func, R.id.option_pair, R.id.option_test};
        for (int i = 0; i < options.length; i++) {
            tap(a, options[i]);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // screen its own tap started.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals("com.beldero.hear.app.aid." + screens[i], started.getComponent().getClassName());
            // Only the pairing screen, at index 1, starts with isDual false; the other two get
            // true.
            assertEquals(i != 1, started.getBooleanExtra("isDual", false));
        }
        // Disconnected: only the pairing guide is highlighted, whatever was tapped.
        assertFalse(((CompoundButton) a.findViewById(R.id.option_func)).isChecked());
        assertTrue(((CompoundButton) a.findViewById(R.id.option_pair)).isChecked());
        assertFalse(((CompoundButton) a.findViewById(R.id.option_test)).isChecked());
    }

    @Test
    public void updateDialogOpensTheStoreAndCloses() {
        MainActivity a = toOptions();
        // After the options page appears, the newest dialog is the update dialog, and the first
        // child of update_container is its store entry.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View container = dialog.findViewById(R.id.update_container);
        View store = ((android.view.ViewGroup) container).getChildAt(0);
        assertEquals("Google", ((TextView) store).getText().toString());
        store.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent opens the store listing for this same package; the click also dismisses
        // the dialog, so MainActivity.getDialog returns null.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), view.getDataString());
        assertFalse(dialog.isShowing());
        assertNull(MainActivity.getDialog(a));
    }

    /** Waits until the main screen shows the stand-in aid connected. */
    private static void awaitConnected(MainActivity a) throws InterruptedException {
        String connected = a.getString(R.string.main_device_connected);
        StartApp.await(() -> connected.equals(((TextView) a.findViewById(R.id.device_state)).getText().toString()));
    }

    @Test
    public void connectedAidIsShownAndItsOptionsHighlighted() throws Exception {
        HearingAidStandIn.install();
        StartApp.startService();
        MainActivity a = toOptions();
        awaitConnected(a);
        // With the aid connected, the highlight is the reverse of the disconnected case: settings
        // and test are checked, pairing is not.
        assertTrue(((CompoundButton) a.findViewById(R.id.option_func)).isChecked());
        assertTrue(((CompoundButton) a.findViewById(R.id.option_test)).isChecked());
        assertFalse(((CompoundButton) a.findViewById(R.id.option_pair)).isChecked());
    }

    @Test
    public void aidThatLeavesIsShownNotConnectedAndConnectedAgainWhenBack() throws Exception {
        // The PEQ_152X variant is removed and put back while the same activity stays open, so the
        // state text must follow both changes without a relaunch.
        HearingAidStandIn.install(HearingAidStandIn.PEQ_152X);
        StartApp.startService();
        MainActivity a = toOptions();
        awaitConnected(a);
        HearingAidStandIn.uninstall();
        String gone = a.getString(R.string.main_device_disconnected);
        StartApp.await(() -> gone.equals(((TextView) a.findViewById(R.id.device_state)).getText().toString()));
        HearingAidStandIn.install(HearingAidStandIn.PEQ_152X);
        awaitConnected(a);
    }

    @Test
    public void bluetoothAskedForAtStartAndTheLinkRestartedOnceGranted() {
        HearingAidStandIn.install();
        StartApp.startService();
        // The permission is denied before launch, so the activity has to ask for BLUETOOTH_CONNECT
        // itself.
        shadowOf(app).denyPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity a = toOptions();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(android.Manifest.permission.BLUETOOTH_CONNECT, asked[0]);
        shadowOf(app).grantPermissions(asked[0]);
        // Request code 1 and result 0, which is PackageManager.PERMISSION_GRANTED, replay what the
        // system sends once the user allows; the link must then come up on the same activity.
        a.onRequestPermissionsResult(1, new String[]{asked[0]}, new int[]{0});
        String connected = a.getString(R.string.main_device_connected);
        StartApp.await(() -> connected.equals(((TextView) a.findViewById(R.id.device_state)).getText().toString()));
    }

    @Test
    public void debugToneIsPlayedByTheAid() throws Exception {
        HearingAidStandIn aid = HearingAidStandIn.install();
        StartApp.startService();
        MainActivity a = toOptions();
        awaitConnected(a);
        // action_debug opens a list dialog whose item at position 1 is clicked by position.
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_debug));
        Dialog list = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) list).getListView().performItemClick(null, 1, 1);
        // The test passes only once HearingAidStandIn reports a tone playing through
        // isTonePlaying.
        StartApp.await(aid::isTonePlaying);
    }

    @Test
    public void settingsOpenedOverTheConnectedAppPollAndShowTheBands() throws Exception {
        HearingAidStandIn.install();
        Service service = StartApp.startService();
        MainActivity a = toOptions();
        awaitConnected(a);
        tap(a, R.id.option_func);
        Intent started = shadowOf(app).getNextStartedActivity();
        // The settings screen is built from the intent the tap started, so it gets the same isDual
        // extra as in the app.
        android.app.Activity func = Robolectric.buildActivity(com.beldero.hear.app.aid.func.Activity.class, started).setup().get();
        // mode_1 becomes enabled only after the screen has its data from the aid.
        StartApp.await(() -> func.findViewById(R.id.mode_1).isEnabled());
        // Polling goes on: a mode set on the aid shows.
        Bundle data = new Bundle();
        data.putInt("data", 2);
        // Command 37 with "data" 2 sets the mode on the aid itself; 2 is zero-based, so mode_3
        // gets checked, and that only shows if the screen keeps polling.
        assertTrue(service.dispatch(37, data));
        StartApp.await(() -> ((CompoundButton) func.findViewById(R.id.mode_3)).isChecked());
        // The band tab shows the aid's EQ, asked for when the link became ready.
        func.findViewById(R.id.func_tab_band).performClick();
        // band_3 is a group view, and its own seek_bar is looked up inside it.
        SeekBar band = func.findViewById(R.id.band_3).findViewById(R.id.seek_bar);
        StartApp.await(band::isEnabled);
        // Alpha 1 means the bar is drawn fully opaque, not dimmed.
        assertEquals(1f, band.getAlpha(), 0f);
    }
}
