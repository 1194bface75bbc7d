package com.beldero.hear.lib.bluetooth.comb;

import static org.junit.Assert.assertEquals;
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
    private final LinkedBlockingQueue<Integer> vendors = new LinkedBlockingQueue<>();
    private BluetoothController controller;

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
        if (controller != null) controller.recycle();
        HearingAidStandIn.uninstall();
    }

    /** Starts the controller beside an aid of the given vendor; returns the vendor it reports (-31). */
    private int identify(int vendor, Bundle config) throws InterruptedException {
        HearingAidStandIn.install(vendor);
        controller = new BluetoothController(RuntimeEnvironment.getApplication());
        controller.setListener((source, code, args, extra) -> {
            if (code == -31) vendors.add(args.getInt("data"));
        });
        controller.execute(4, config);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Integer found = vendors.poll(50, TimeUnit.MILLISECONDS);
            if (found != null) return found;
        }
        fail("no vendor reported");
        return 0;
    }

    @Test
    public void identifiesCsrAid() throws InterruptedException {
        assertEquals(1, identify(HearingAidStandIn.CSR, null));
    }

    @Test
    public void identifies152xAidByItsUnaskedPacket() throws InterruptedException {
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
        assertEquals(5, identify(HearingAidStandIn.WAKE, config));
    }
}
