/*
 * Creates the Service with Robolectric, adds a recording PollCallback and takes the Transport from
 * its binder. It then waits for the events the session raises against the aid installed as MCHP.
 * Events go into a shared list under that list's lock, since callbacks can come from other
 * threads. await scans the list while running the main looper. Most tests go offline first so the
 * licence request ends without a network; tearDown clears the licence URL property, destroys the
 * service and uninstalls the aid.
 */
package com.beldero.hear.lib.bluetooth.comb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import app.callback.PollCallback;
import keystore.AndroidKeyStoreStandIn;
import sdk.base.core.app.transport.Transport;
import standin.HearingAidStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds the Service and drives its Transport against the stand-in MCHP hearing aid.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Each entry is {code, args}; args is copied so that later changes by the sender don't alter
     * what was recorded.
     */
    private final List<Object[]> events = new ArrayList<>();
    private ServiceController<Service> controller;
    private HearingAidStandIn aid;
    private Transport transport;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        aid = HearingAidStandIn.install(HearingAidStandIn.MCHP);
    }

    private void bind() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Service.class);
        // Only create() is run; binding happens by hand below, after the callback is added.
        controller = Robolectric.buildService(Service.class, intent).create();
        // The Service is created first so the callback is in place before the session starts.
        controller.get().addCallback(new PollCallback() {
            @Override
            public void onPoll(Object source, int code, Bundle args, Object extra) {
                synchronized (events) {
                    events.add(new Object[]{code, args == null ? null : new Bundle(args)});
                }
            }
        });
        // onBind is called directly, and its LocalBinder hands back the Service as a Transport.
        transport = ((Service.LocalBinder) controller.get().onBind(intent)).getService();
    }

    /**
     * Returns the first recorded event with the code and, when key is not null, an int under key
     * equal to value. For example, await(-34, "state", 2) skips a -34 whose state is 1. An event
     * with null args matches only when key is null and comes back as an empty Bundle. Every round
     * scans from the start, so an event recorded earlier still matches. The test fails after 100
     * rounds.
     */
    private Bundle await(int code, String key, int value) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            synchronized (events) {
                for (Object[] e : events) {
                    Bundle b = (Bundle) e[1];
                    if ((int) e[0] == code && (key == null || (b != null && b.getInt(key) == value))) {
                        return b == null ? new Bundle() : b;
                    }
                }
            }
            try {
                // A real sleep lets the service's threads run between looper rounds.
                Thread.sleep(30);
            } catch (InterruptedException ignored) {
                // next round
            }
        }
        fail("no event " + code + (key == null ? "" : " with " + key + "=" + value));
        return null;
    }

    private void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @After
    public void tearDown() {
        System.clearProperty("hear.auth.url");
        if (controller != null) controller.destroy();
        HearingAidStandIn.uninstall();
    }

    @Test
    public void bindConnectsToThePairedAidAndReportsItsVendor() {
        offline();
        bind();
        // The first -30 event carries state true.
        assertTrue(await(-30, null, 0).getBoolean("state"));
        assertEquals(HearingAidStandIn.ADDRESS, await(-34, "state", 2).getString("mac"));
        await(-31, "data", 2);
        // Commands 26, 27 and 25 answer at once under the data key: true, the same 2 reported with
        // -31, and the aid's address.
        assertTrue(transport.sendCommand(26, null).getBoolean("data"));
        assertEquals(2, transport.sendCommand(27, null).getInt("data"));
        assertEquals(HearingAidStandIn.ADDRESS, transport.sendCommand(25, null).getString("data"));
    }

    @Test
    public void dispatchedCommandReachesTheAidAsItsFrame() throws Exception {
        offline();
        bind();
        await(-31, "data", 2);
        Bundle args = new Bundle();
        args.putBoolean("afc", true);
        args.putInt("nrVadLevel", 5);
        args.putBoolean("inr", true);
        // dispatch returns true here, but the frame reaches the aid later, so the test polls up to
        // 50 times, 20 ms apart.
        assertTrue(transport.dispatch(43, args));
        String frame = "AA 00 13 36 00 10 00 06 00 01";
        for (int i = 0; i < 50 && !sent(frame); i++) Thread.sleep(20);
        assertTrue(sent(frame));
    }

    private boolean sent(String frame) {
        for (String chunk : aid.received()) {
            // A received chunk may hold more than the frame, so the match uses contains.
            if (chunk.contains(frame)) return true;
        }
        return false;
    }

    @Test
    public void batteryFromTheHeadsetVendorEventReachesListenersAsPercentage() {
        offline();
        bind();
        await(-31, "data", 2);
        Intent intent = new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
                .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[]{"BATTERY", 4});
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        assertEquals(50, await(-36, "cmd", -10).getInt("data"));
    }

    @Test
    public void probeAnsweredByTheAidMakesTheLinkReady() {
        offline();
        bind();
        await(-34, "state", 2);
        // supports(6) is still false when the link state reaches 2 and turns true only after event
        // -29.
        assertFalse(transport.supports(6));
        await(-29, null, 0);
        assertTrue(transport.supports(6));
    }

    @Test
    public void callbackRemovedWhileEventsGoOutLeavesTheOthersTheirEvents() {
        offline();
        bind();
        controller.get().addCallback(new PollCallback() {
            @Override
            public void onPoll(Object source, int code, Bundle args, Object extra) {
                // Removes itself during its first event; the awaits below show the recording
                // callback still gets -31 and -29.
                controller.get().removeCallback(this);
            }
        });
        await(-31, "data", 2);
        await(-29, null, 0);
    }

    @Test
    public void licenceWithoutNetworkEndsRefused() {
        offline();
        bind();
        Bundle result = await(-35, "action", -24);
        // Offline, the licence ends in a -35 event with action -24 and authFunc 0.
        assertEquals(0, result.getInt("authFunc"));
    }

    @Test
    public void licenceRequestThatFindsNoServerEndsRefused() throws Exception {
        int port;
        // Binds a free port and closes it at once, so the URL points at a port with no listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("hear.auth.url", "http://127.0.0.1:" + port + "/api/GetAuthorityByMacAddr");
        bind();
        // With a network but no server, the -35 event carries action -27 instead of -24.
        Bundle result = await(-35, "action", -27);
        assertEquals(0, result.getInt("authFunc"));
    }
}
