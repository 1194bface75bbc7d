/*
 * Builds a BluetoothController beside an aid installed as each vendor and checks the vendor number
 * it reports. The listener puts the data of each -31 event on a blocking queue. awaitVendor
 * alternately runs the main looper and polls that queue, so work the controller posts to the main
 * thread gets done. setUp installs the key store and removes the active network before any
 * controller is made; tearDown recycles the controller and uninstalls the aid. One test holds the
 * worker's sppSignal lock to force the order of events, then checks that a stop returns quickly.
 */
package com.beldero.hear.lib.bluetooth.comb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import keystore.AndroidKeyStoreStandIn;
import standin.HearingAidStandIn;

/**
 * The controller pairs with the stand-in aid and identifies its chip vendor through its own probes,
 * for each of the five vendors the aid can be told to be.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerIdentifyTest {
    /**
     * Filled from the listener's thread and drained by the test thread, so it is a thread-safe
     * queue.
     */
    private final LinkedBlockingQueue<Integer> vendors = new LinkedBlockingQueue<>();
    private BluetoothController controller;
    private HearingAidStandIn aid;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        // The licence request that follows identification then ends without the network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @After
    public void tearDown() {
        // Recycled after each test so no worker from one test talks to the next test's aid.
        if (controller != null) controller.recycle();
        HearingAidStandIn.uninstall();
    }

    /** Starts the controller beside an aid of the given vendor; returns the vendor it reports (-31). */
    private int identify(int vendor, Bundle config) throws InterruptedException {
        pair(vendor);
        controller.execute(4, config);
        return awaitVendor();
    }

    private void pair(int vendor) {
        aid = HearingAidStandIn.install(vendor);
        controller = new BluetoothController(RuntimeEnvironment.getApplication());
        // Only -31 events are kept; all other codes are dropped.
        controller.setListener((source, code, args, extra) -> {
            if (code == -31) vendors.add(args.getInt("data"));
        });
    }

    private int awaitVendor() throws InterruptedException {
        // Up to 100 rounds, each advancing the looper clock by 100 ms and waiting up to 50 ms of
        // real time for a vendor.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Integer found = vendors.poll(50, TimeUnit.MILLISECONDS);
            if (found != null) return found;
        }
        fail("no vendor reported");
        // fail throws, so this return is never reached.
        return 0;
    }

    @Test
    public void identifiesCsrAid() throws InterruptedException {
        assertEquals(1, identify(HearingAidStandIn.CSR, null));
        // Linked over the GAIA UUID, the CSR probe goes first.
        assertTrue(aid.received().get(0).startsWith("FF 01"));
    }

    /** The aid is selected before the worker first waits; a stop then ends the worker at once. */
    @Test
    public void aidSelectedBeforeTheWorkerWaitsIsLinkedAndStopEndsTheWorker() throws Exception {
        pair(HearingAidStandIn.MCHP);
        // Reads the private sppSignal by reflection, so the test can lock the same object the
        // worker waits on.
        Field signal = BluetoothController.class.getDeclaredField("sppSignal");
        signal.setAccessible(true);
        // Holding the worker's signal lock, the aid is selected before the worker can wait.
        synchronized (signal.get(controller)) {
            // While the test holds the lock, the worker cannot start waiting, so the selection
            // made by this start lands first.
            controller.execute(4, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, awaitVendor());
        Thread test = Thread.currentThread();
        // The watchdog ends quietly when it is interrupted, which happens as soon as execute(3)
        // returns.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                test.interrupt();
            } catch (InterruptedException stopped) {
                // the stop returned
            }
        });
        // A stop whose join never ends is cut off after 5 s.
        watchdog.start();
        long start = System.nanoTime();
        controller.execute(3, null);
        watchdog.interrupt();
        // Under 4 s shows that the stop returned on its own, well before the watchdog would fire.
        assertTrue(System.nanoTime() - start < 4_000_000_000L);
    }

    @Test
    public void connectActionLinksTheA2dpAidWhenAutoLinkIsOff() throws InterruptedException {
        pair(HearingAidStandIn.MCHP);
        Bundle config = new Bundle();
        // With auto link off, linking comes from execute(19), and the vendor is still reported as
        // 2.
        config.putBoolean("isEnableAutoLinkBtSpp", false);
        controller.execute(4, config);
        shadowOf(Looper.getMainLooper()).idle();
        controller.execute(19, null);
        assertEquals(2, awaitVendor());
    }

    @Test
    public void identifies152xAidByItsUnaskedPacket() throws InterruptedException {
        // The PEQ_152X aid is reported as 3.
        assertEquals(3, identify(HearingAidStandIn.PEQ_152X, null));
    }

    @Test
    public void identifies153xAid() throws InterruptedException {
        assertEquals(4, identify(HearingAidStandIn.RACE_153X, null));
    }

    @Test
    public void takesAidThatAnswersNoProbeAsWakeWhenWakeIsEnabled() throws InterruptedException {
        Bundle config = new Bundle();
        config.putBoolean("isEnableBtVendorWakeWithAuth", true);
        // The WAKE aid answers no probe, and with isEnableBtVendorWakeWithAuth set it is reported
        // as 5.
        assertEquals(5, identify(HearingAidStandIn.WAKE, config));
    }
}
