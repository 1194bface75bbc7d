/*
 * Each test starts the app's Service against the MCHP kind of HearingAidStandIn and opens the
 * settings Activity with or without isDual. It then works one control and reads the setting back
 * from the aid with fromAid, comparing that with what the screen shows. BluetoothActivity's static
 * property map is both where replies land and what the screen reads, so setUp and tearDown clear
 * it, and fromAid removes an entry before asking again. Looper time is paused, so idle moves it on
 * after each click or drag to let posted work run. FineActivityTest reuses these helpers and the
 * package-visible fields.
 */
package com.beldero.hear.app.aid.func;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phone.StartApp.await;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.beldero.hear.app.aid.base2.BluetoothActivity;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;
import com.beldero.hear.lib.bluetooth.comb.Service;

import app.audio.AudioParamsSpec;
import phone.StartApp;
import sdk.base.core.app.transport.Transport;
import standin.HearingAidStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The hearing-aid settings screen with the app's Service bound to the stand-in aid: each control
 * changes what the aid keeps, and the screen shows what the aid reports back.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    private Service service;
    /**
     * transport is the same object as service, seen as a Transport; it is package-visible so
     * FineActivityTest can pass it to fromAid.
     */
    Transport transport;
    /**
     * screen stays null until open runs; tearDown only takes an opened screen through pause, stop
     * and destroy.
     */
    private ActivityController<Activity> screen;
    Activity activity;

    @Before
    public void setUp() {
        HearingAidStandIn.install(HearingAidStandIn.MCHP);
        BluetoothActivity.getProperties().clear();
        service = StartApp.startService();
        transport = service;
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        service.onDestroy();
        HearingAidStandIn.uninstall();
        BluetoothActivity.getProperties().clear();
    }

    static void idle(long ms) {
        // The paused main looper runs only the tasks due within this much fake time; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void drag(SeekBar bar, int progress) {
        // The 10 ms of looper time after the drag lets work posted by the bar's change handling
        // run.
        StartApp.drag(bar, progress);
        idle(10);
    }

    /** Asks the aid again for a setting, so the property and the screen show what the aid keeps. */
    static Bundle fromAid(Transport transport, int cmd, String name) throws InterruptedException {
        // The entry is removed first, so the await below cannot be satisfied by the old value; it
        // succeeds only once a fresh reply has set the property.
        BluetoothActivity.getProperties().remove(name);
        // Null sends the command with no arguments; the assertion fails at once if the transport
        // refuses the dispatch.
        assertTrue(transport.dispatch(cmd, null));
        await(() -> BluetoothActivity.getProperty(name) != null);
        // The caller must name the property that the reply to cmd is stored under, or the await
        // cannot succeed.
        return (Bundle) BluetoothActivity.getProperty(name);
    }

    void open(boolean dual) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity.class).putExtra("isDual", dual);
        screen = Robolectric.buildActivity(Activity.class, intent).setup();
        activity = screen.get();
        // The screen counts as ready once the first haModeLevelStatus reply it asked for on
        // opening has arrived.
        await(() -> BluetoothActivity.getProperty("haModeLevelStatus") != null);
    }

    /** Reads the settings the screen shows only once loaded (user EQ, low cut, INR) from the aid. */
    void load() throws InterruptedException {
        fromAid(transport, -32, "haUserEqAndPreGain");
        fromAid(transport, -28, "haLowCutGain");
        fromAid(transport, -35, "haInrParameters");
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // The same 10 ms idle as in drag lets the click's posted work finish.
        idle(10);
    }

    private boolean checked(int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    SeekBar band(int group) {
        return activity.findViewById(group).findViewById(R.id.seek_bar);
    }

    private static Bundle mode(Bundle status, int index) {
        // "mode" holds one Bundle per mode in screen order, so index 0 belongs to mode_1.
        ArrayList<Bundle> modes = status.getParcelableArrayList("mode");
        return modes.get(index);
    }

    @Test
    public void modeTapSetsTheAidsModeAndTheScreenShowsIt() throws Exception {
        open(true);
        assertTrue(checked(R.id.mode_1));
        click(R.id.mode_3);
        // Tapping mode_3 gives modeIndex 2, zero-based, and the screen then checks mode_3 alone.
        Bundle status = fromAid(transport, -31, "haModeLevelStatus");
        assertEquals(2, status.getInt("modeIndex"));
        assertTrue(checked(R.id.mode_3));
        assertFalse(checked(R.id.mode_1));
    }

    @Test
    public void pollShowsTheAidsModeOnlyWhileTheModeOrLevelTabShows() throws Exception {
        open(true);
        Bundle data = new Bundle();
        data.putInt("data", 2);
        // Command 37 changes the aid's mode directly; the screen shows mode_3 only once a poll
        // reads it.
        assertTrue(transport.dispatch(37, data));
        await(() -> checked(R.id.mode_3));

        click(R.id.func_tab_band);
        assertEquals(activity.getString(R.string.title_band), activity.getTitle().toString());
        data.putInt("data", 0);
        assertTrue(transport.dispatch(37, data));
        // 30 rounds of 30 ms real sleep plus 100 ms of looper time give about 0.9 s real and 3 s
        // looper time for a poll to happen; the property still holding modeIndex 2 shows that none
        // ran while the band tab was up.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(30);
            idle(100);
        }
        assertEquals(2, ((Bundle) BluetoothActivity.getProperty("haModeLevelStatus")).getInt("modeIndex"));

        click(R.id.func_tab_level);
        // Back on the level tab polling resumes, so the aid's 0 reaches the property first and
        // mode_1 after it.
        await(() -> ((Bundle) BluetoothActivity.getProperty("haModeLevelStatus")).getInt("modeIndex") == 0);
        await(() -> checked(R.id.mode_1));
    }

    @Test
    public void modeDetailsTogglesAndNoiseLevelAreKeptByTheAid() throws Exception {
        open(true);
        // A long press on a mode that is not the current one returns false and opens nothing; only
        // mode_1, the current mode, opens the details.
        assertFalse(activity.findViewById(R.id.mode_2).performLongClick());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.findViewById(R.id.mode_1).performLongClick());
        idle(10);
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        details.findViewById(R.id.mode_details_mfa).performClick();
        details.findViewById(R.id.mode_details_low_cut).performClick();
        // Each toggle reaches the aid for both ears, which the checks on mfaLeft and mfaRight
        // below confirm; 6 is the noise level set.
        drag(details.findViewById(R.id.mode_details_nr_bar), 6);

        Bundle first = mode(fromAid(transport, -31, "haModeLevelStatus"), 0);
        assertTrue(first.getBoolean("mfaLeft") && first.getBoolean("mfaRight"));
        assertTrue(first.getBoolean("lowCutLeft") && first.getBoolean("lowCutRight"));
        assertEquals(6, first.getInt("nrVadLevel"));
        assertTrue(((RadioButton) details.findViewById(R.id.mode_details_mfa)).isChecked());
        assertEquals(6, ((SeekBar) details.findViewById(R.id.mode_details_nr_bar)).getProgress());

        // The values are already on the aid before this, so confirm only has to close the dialog.
        details.findViewById(R.id.mode_details_confirm).performClick();
        idle(10);
        assertFalse(details.isShowing());
    }

    @Test
    public void modeResetConfirmedGivesTheAidThePreset() throws Exception {
        open(true);
        activity.findViewById(R.id.mode_1).performLongClick();
        idle(10);
        Dialog details = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.mode_details_mfa).performClick();
        details.findViewById(R.id.mode_details_reset).performClick();
        idle(10);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the reset; the preset then has nrVadLevel 2 and mfa off,
        // and the still-open details dialog unchecks mfa to match.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);

        Bundle first = mode(fromAid(transport, -31, "haModeLevelStatus"), 0);
        assertEquals(2, first.getInt("nrVadLevel"));
        assertFalse(first.getBoolean("mfaLeft"));
        assertFalse(((RadioButton) details.findViewById(R.id.mode_details_mfa)).isChecked());
    }

    @Test
    public void modeDetailsCancelGivesTheAidBackItsSettings() throws Exception {
        open(true);
        activity.findViewById(R.id.mode_1).performLongClick();
        idle(10);
        Dialog details = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.mode_details_mfa).performClick();
        // This wait proves the mfa change reached the aid before cancel, so cancel must send the
        // old value back, not just drop a pending change.
        await(() -> mode((Bundle) BluetoothActivity.getProperty("haModeLevelStatus"), 0).getBoolean("mfaLeft"));
        details.findViewById(R.id.mode_details_cancel).performClick();
        idle(10);
        assertFalse(details.isShowing());
        assertFalse(mode(fromAid(transport, -31, "haModeLevelStatus"), 0).getBoolean("mfaLeft"));
    }

    @Test
    public void levelBarsSetTheAidsLevelsAndSyncMovesBoth() throws Exception {
        open(true);
        click(R.id.func_tab_level);
        SeekBar left = activity.findViewById(R.id.level_left);
        SeekBar right = activity.findViewById(R.id.level_right);
        // Dragging the left bar to 8 leaves the right level at 5; the label shows progress plus
        // one, so 8 reads "9".
        drag(left, 8);
        Bundle status = fromAid(transport, -31, "haModeLevelStatus");
        assertEquals(8, status.getInt("levelLeft"));
        assertEquals(5, status.getInt("levelRight"));
        assertEquals("9", ((TextView) activity.findViewById(R.id.level_left_text)).getText().toString());

        click(R.id.level_sync);
        assertTrue(checked(R.id.level_sync));
        // With sync on, left going from 8 to 9 moves right by the same step, from 5 to 6, and
        // right's label then reads "7".
        drag(left, 9);
        assertEquals(6, right.getProgress());
        status = fromAid(transport, -31, "haModeLevelStatus");
        assertEquals(9, status.getInt("levelLeft"));
        assertEquals(6, status.getInt("levelRight"));
        assertEquals("7", ((TextView) activity.findViewById(R.id.level_right_text)).getText().toString());
    }

    @Test
    public void singleEarSendsTheLeftLevelForBothAndHidesTheRight() throws Exception {
        // Without isDual the ear choice and the second level row are gone.
        open(false);
        assertEquals(View.GONE, activity.findViewById(R.id.band_ear).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.level_layout_minor).getVisibility());
        click(R.id.func_tab_level);
        // The left level is sent for both ears, so 3 lands in both levelLeft and levelRight.
        drag(activity.findViewById(R.id.level_left), 3);
        Bundle status = fromAid(transport, -31, "haModeLevelStatus");
        assertEquals(3, status.getInt("levelLeft"));
        assertEquals(3, status.getInt("levelRight"));
    }

    @Test
    public void bandBarSetsTheChosenEarsEqAndFineBandsOpensTheFineScreen() throws Exception {
        open(true);
        load();
        click(R.id.func_tab_band);
        assertEquals("1k" + activity.getString(R.string.unit_freq),
                ((TextView) activity.findViewById(R.id.band_2).findViewById(R.id.text_bottom)).getText().toString());
        // Progress 16 is gain 0, so 20 is gain 4. The aid's left EQ, reduced to bands by the
        // converter, then has its third band within 0.5 of 4, and the top label reads "4".
        drag(band(R.id.band_3), 20);
        Bundle eq = fromAid(transport, -32, "haUserEqAndPreGain");
        ArrayList<AudioParamsSpec> left = eq.getParcelableArrayList("eqLeft");
        assertEquals(4.0, BluetoothActivity.getConverter().reduceToBands(left).get(2).getGain(), 0.5);
        assertEquals(20, band(R.id.band_3).getProgress());
        assertEquals("4", ((TextView) activity.findViewById(R.id.band_3).findViewById(R.id.text_top)).getText().toString());

        // Switching to the right ear sets property "ear" to 2, and band_3 shows 16 because the
        // right EQ was left untouched.
        click(R.id.band_right);
        assertEquals(2, (int) BluetoothActivity.getPropertyOr("ear", 0));
        assertEquals(16, band(R.id.band_3).getProgress());

        click(R.id.fine_bands);
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FineActivity.class.getName(), next.intent.getComponent().getClassName());
        // Request code 4 and isDual true come with the fine screen's start; FineActivityTest
        // builds FineActivity from this intent.
        assertEquals(4, next.requestCode);
        assertTrue(next.intent.getBooleanExtra("isDual", false));
    }

    @Test
    public void moreTabSetsTheAidsInrAndLowCut() throws Exception {
        open(true);
        load();
        click(R.id.func_tab_more);
        // The INR level bar stays disabled until the INR switch is on.
        assertFalse(activity.findViewById(R.id.more_inr_seek_bar).isEnabled());
        click(R.id.more_inr);
        Bundle inr = fromAid(transport, -35, "haInrParameters");
        assertTrue(inr.getBoolean("inr"));
        assertTrue(checked(R.id.more_inr));
        assertTrue(activity.findViewById(R.id.more_inr_seek_bar).isEnabled());

        drag(activity.findViewById(R.id.more_inr_seek_bar), 2);
        assertEquals(2, fromAid(transport, -35, "haInrParameters").getInt("inrLevel"));
        // The low cut level goes to both ears, so 5 comes back as {5, 5}.
        drag(activity.findViewById(R.id.more_low_cut_seek_bar), 5);
        assertArrayEquals(new int[]{5, 5}, fromAid(transport, -28, "haLowCutGain").getIntArray("lowCutOnLevel"));
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.more_low_cut_seek_bar)).getProgress());

        click(R.id.more_explain);
        Dialog explain = ShadowDialog.getLatestDialog();
        assertTrue(explain.isShowing());
        // Closing the explain dialog goes through its own close_explain button.
        explain.findViewById(R.id.close_explain).performClick();
        idle(10);
        assertFalse(explain.isShowing());
    }
}
