/*
 * Drives the hearing test screen through its fragments, Home, Meter, Tone and Result, by clicking
 * views and running the main looper after each click. ShadowAudioRecord sources give the meter a
 * chosen loudness, and a custom shadow makes the recorder fail. installAid binds a Service so
 * tones can come from the aid instead of the phone. openToneTest and runBarTest are shared paths
 * that later tests build on, and start builds the activity only once per test. tearDown always
 * clears the audio source, the server and the upload URL; it removes the aid and stored properties
 * only when a Service was started.
 */
package com.beldero.hear.app.aid.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phone.StartApp.await;

import android.content.Intent;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

import app.util.BaseUtil;
import audiogram.AudiogramServer;
import phone.PhoneMedia;
import phone.StartApp;

import java.util.ArrayList;

import org.json.JSONObject;

import com.beldero.hear.app.aid.base2.BluetoothActivity;
import com.beldero.hear.lib.bluetooth.comb.Service;

import sdk.base.core.app.transport.Transport;
import standin.HearingAidStandIn;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The hearing test as the app runs it, with tones from the phone (no hearing aid connected).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    /**
     * Built by start and reused; null means the screen is not open yet.
     */
    private Activity activity;
    private AudiogramServer server;
    private Service service;
    private Transport transport;
    /**
     * Set only by installAid; it stays null in tests that leave tones to the phone.
     */
    private HearingAidStandIn aid;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        if (server != null) server.stop();
        // Cleared on every run so that a value from one test never reaches the next.
        System.clearProperty("hear.audiogram.url");
        // The aid and the property store are cleaned up only when installAid ran.
        if (service != null) {
            service.onDestroy();
            HearingAidStandIn.uninstall();
            BluetoothActivity.getProperties().clear();
        }
    }

    /** Pairs the stand-in hearing aid and lets the app bind its Service. */
    private void installAid(int vendor) {
        aid = HearingAidStandIn.install(vendor);
        BluetoothActivity.getProperties().clear();
        service = StartApp.startService();
        // The Service itself is the Transport whose supports() the tests poll.
        transport = service;
    }

    private void start() {
        // Repeated calls return at once, so openToneTest may call start after a test has already
        // opened the screen.
        if (activity != null) return;
        // The phone plays silence.mp3 in a loop beside the tones.
        PhoneMedia.install();
        // Permissions are granted before the activity is built, so they are in place when it is
        // created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity.class).putExtra("isDual", true);
        activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
    }

    private Fragment current() {
        // Runs pending main-thread work first, so a fragment transaction from the last click is
        // committed before the container is read.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_container);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(View v) {
        // performClick returns false when the view has no click listener, so the assert catches a
        // click on a dead view.
        assertTrue(v.performClick());
        idle();
    }

    private View view(int id) {
        return current().getView().findViewById(id);
    }

    /** Home, the chosen tone test and the meter (silent room); ends on the tone screen. */
    private ToneFragment openToneTest(int homeEntry) throws InterruptedException {
        // A quiet room: the meter's first reading shows once its SCO request has run its course.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every sample is 100 out of a 16-bit range, which reads as a quiet room.
                java.util.Arrays.fill(data, offset, offset + size, (short) 100);
                return size;
            }
        });
        start();
        assertTrue(current() instanceof HomeFragment);
        assertEquals(View.GONE, view(R.id.home_photo).getVisibility());
        click(view(homeEntry));
        assertTrue(current() instanceof MeterFragment);
        // The SCO request waits out its limit on the clock, which moves only here (no one answers).
        TextView text = (TextView) view(R.id.meter_text);
        // The waiting text is captured first; await then loops until it changes, which is when the
        // first reading shows.
        String waiting = text.getText().toString();
        await(() -> !waiting.equals(text.getText().toString()));
        click(view(R.id.meter_confirm));
        assertTrue(current() instanceof ToneFragment);
        return (ToneFragment) current();
    }

    /**
     * Presses ok on all seven bars in order. When slideFirstTo is 0 or more, only the first bar's
     * slider is moved to that step, then the value becomes -1 so the other bars keep their start.
     * The change listener is called by hand with fromUser true, as a drag would report it.
     */
    private void pressBars(int slideFirstTo) {
        for (int bar : new int[]{R.id.bar_1, R.id.bar_2, R.id.bar_3, R.id.bar_4, R.id.bar_5, R.id.bar_6, R.id.bar_7}) {
            View item = view(bar);
            if (slideFirstTo >= 0) {
                SeekBar seek = item.findViewById(R.id.seek);
                seek.setProgress(slideFirstTo);
                shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, slideFirstTo, true);
                slideFirstTo = -1;
            }
            click(item.findViewById(R.id.ok));
        }
    }

    /** Runs the bar test through both ears and ends on the result screen. */
    private ResultFragment runBarTest() throws InterruptedException {
        // Opens the bar test only when the screen is not already on the tone fragment, so a test
        // that opened it itself carries on from there.
        if (activity == null || !(current() instanceof ToneFragment)) openToneTest(R.id.home_tone_bar);
        TextView next = (TextView) view(R.id.next);
        // First ear: bar 1 is slid to step 12 and all seven bars are confirmed, after which next
        // shows and offers the next ear.
        pressBars(12);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(activity.getString(R.string.test_tone_bar_next_ear), next.getText().toString());
        click(next);
        // After the switch, the tone text names the right ear.
        assertEquals(activity.getString(R.string.test_tone_bar_text, activity.getString(R.string.label_right)),
                ((TextView) view(R.id.tone_text)).getText().toString());
        // Second ear: all bars are confirmed untouched, and next then offers the result.
        pressBars(-1);
        assertEquals(activity.getString(R.string.test_tone_bar_check_result), next.getText().toString());
        click(next);
        assertTrue(current() instanceof ResultFragment);
        return (ResultFragment) current();
    }

    @Test
    public void meterShowsNoisyRoomAndHandsLevelOnAsNoise() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Alternating +16384 and -16384 is a square wave at half of full scale.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? 16384 : -16384);
                return size;
            }
        });
        start();
        click(view(R.id.home_tone_triple));
        TextView value = (TextView) view(R.id.meter_value);
        // The value starts at "0", so a change away from it marks the first real reading.
        await(() -> !"0".equals(value.getText().toString()));
        // Half of full scale reads about 94 on the 100 dB scale: too noisy.
        int level = Integer.parseInt(value.getText().toString());
        assertTrue(String.valueOf(level), level > 90 && level < 97);
        assertEquals(activity.getString(R.string.test_meter_noisy), ((TextView) view(R.id.meter_text)).getText().toString());
        click(view(R.id.meter_confirm));
        Bundle args = current().getArguments();
        // The tone fragment gets type 8 for the triple test, and the meter level as noise within 1
        // dB.
        assertEquals(8, args.getInt("type"));
        assertEquals(level, args.getDouble("noise"), 1.0);
        assertTrue(!args.getBoolean("isHaPureTone"));
    }

    /** A busy microphone: the recorder is never ready, so startRecording throws. */
    @Implements(AudioRecord.class)
    public static class ShadowBusyMicrophone {
        /**
         * Written by whichever thread releases the recorder and read by the test thread in await,
         * so it is volatile.
         */
        static volatile int released;

        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return 4096;
        }

        @Implementation
        protected int native_setup(Object a, Object b, int[] c, int d, int e, int f, int g, int[] h, Parcel i, long j, int k, int l) {
            return -1;
        }

        @Implementation
        protected void native_release() {
            released++;
        }
    }

    @Test
    @Config(shadows = ShadowBusyMicrophone.class)
    public void busyMicrophoneIsReleasedAndTheMeterGoesOn() throws Exception {
        // Uncaught exceptions from any thread are collected instead of ending the run, so the test
        // can require that none happened.
        final ArrayList<Throwable> crashes = new ArrayList<>();
        final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            start();
            click(view(R.id.home_tone_bar));
            // Exactly one release shows that the failed recorder was let go once.
            await(() -> ShadowBusyMicrophone.released == 1);
            click(view(R.id.meter_confirm));
            assertTrue(current() instanceof ToneFragment);
            // An empty list prints as [], so this asserts that no thread crashed.
            assertEquals("[]", crashes.toString());
        } finally {
            // Restores the earlier handler even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void barTestGivesBothEarsThresholdsOnResultChart() throws Exception {
        ResultFragment result = runBarTest();
        ArrayList<Bundle> data = result.getArguments().getParcelableArrayList("data");
        // Seven bars per ear give 14 points, the first ear's seven coming first.
        assertEquals(14, data.size());
        // Slider step 12 of 5 dB above 10 dB is 70 dB; untouched bars keep the 50 dB start.
        assertEquals(1, data.get(0).getInt("ear"));
        assertEquals(70d, data.get(0).getDouble("gain"), 0);
        assertEquals(50d, data.get(1).getDouble("gain"), 0);
        // Index 7 starts the second ear, at 125 Hz.
        assertEquals(2, data.get(7).getInt("ear"));
        assertEquals(125, data.get(7).getInt("freq"));
        assertNotNull(view(R.id.result));
    }

    @Test
    public void tripleTestRunsToResult() throws Exception {
        openToneTest(R.id.home_tone_triple);
        Button start = (Button) view(R.id.tone_0);
        click(start);
        assertEquals(activity.getString(R.string.test_tone_triple_tone_0), start.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.tone_3).getVisibility());
        // Never hearing anything drives every frequency of both ears to the top of the range.
        for (int i = 0; i < 400 && !(current() instanceof ResultFragment); i++) {
            // The view is looked up again each round, since the fragment may have been replaced.
            click(current().getView().findViewById(R.id.tone_0));
        }
        assertTrue(current() instanceof ResultFragment);
        ArrayList<Bundle> data = current().getArguments().getParcelableArrayList("data");
        assertEquals(14, data.size());
        // Always answering tone_0 ends the first point at 90.
        assertEquals(90d, data.get(0).getDouble("gain"), 0);
    }

    @Test
    public void barTestWithToneFromAidThenSaveAppliesEqToAid() throws Exception {
        installAid(HearingAidStandIn.MCHP);
        start();
        // Waits until the transport supports 2 and both aid replies are stored before opening the
        // test, which then gets isHaPureTone true.
        await(() -> transport.supports(2) && BluetoothActivity.getProperty("haInformation") != null
                && BluetoothActivity.getProperty("haModeLevelStatus") != null);
        ToneFragment tone = openToneTest(R.id.home_tone_bar);
        assertTrue(tone.getArguments().getBoolean("isHaPureTone"));
        // The start sequence releases the screen after 1 s and the aid plays the first band.
        idleFor(1500);
        await(aid::isTonePlaying);
        // Counts the frames the aid received before the bar test, so later growth shows the test
        // sent it more.
        final int before = aid.received().size();
        runBarTest();
        assertTrue(aid.received().size() > before);
        final int sent = aid.received().size();
        click(view(R.id.save));
        // Saving sends the aid at least two more frames before the screen finishes.
        await(() -> aid.received().size() >= sent + 2);
        assertTrue(activity.isFinishing());
        // Saving sets the tested flag in the settings preferences.
        assertTrue(BaseUtil.getSharedPrefs(activity, "settings").getBoolean("tested", false));
    }

    @Test
    public void aidWhoseChannelCarriesNoToneLeavesTonesToPhone() throws Exception {
        installAid(HearingAidStandIn.CSR);
        start();
        await(() -> transport.supports(2));
        ToneFragment tone = openToneTest(R.id.home_tone_bar);
        // Although supports(2) holds, the CSR aid leaves isHaPureTone false because supports(6)
        // stays false.
        assertTrue(!tone.getArguments().getBoolean("isHaPureTone"));
        assertTrue(!transport.supports(6));
    }

    @Test
    public void uploadKeepsRecordOnServerThenSaves() throws Exception {
        server = AudiogramServer.start(0);
        runBarTest();
        ((TextView) view(R.id.result_age)).setText("42");
        ((TextView) view(R.id.edit_id)).setText(activity.getString(R.string.label_female));
        click(view(R.id.save));
        // With an age, the activity finishes only after the upload, so the test waits instead of
        // asserting at once.
        await(() -> activity.isFinishing());
        assertEquals(1, server.getRecords().size());
        JSONObject record = server.getRecords().get(0);
        assertEquals(42, record.getInt("Age"));
        // label_female is sent as Gender 1.
        assertEquals(1, record.getInt("Gender"));
        assertEquals(7, record.getJSONArray("RightEar").length());
        // Result ear 1 is uploaded as LeftEar, so its first gain is the 70 from sliding bar 1 to
        // step 12.
        assertEquals(70d, record.getJSONArray("LeftEar").getJSONObject(0).getDouble("gain"), 0);
    }

    @Test
    public void saveWithoutAgeSavesAtOnceAndUploadsNothing() throws Exception {
        server = AudiogramServer.start(0);
        runBarTest();
        ((TextView) view(R.id.edit_id)).setText(activity.getString(R.string.label_male));
        click(view(R.id.save));
        // Without an age, the activity is already finishing right after the click, with nothing
        // sent to the server.
        assertTrue(activity.isFinishing());
        assertTrue(BaseUtil.getSharedPrefs(activity, "settings").getBoolean("tested", false));
        assertEquals(0, server.getRecords().size());
    }

    @Test
    public void retakeReturnsHomeAndSavesNothing() throws Exception {
        runBarTest();
        click(view(R.id.retake));
        assertTrue(current() instanceof HomeFragment);
        // Retake leaves tested unset, unlike both save paths.
        assertTrue(!BaseUtil.getSharedPrefs(activity, "settings").getBoolean("tested", false));
    }
}
