package com.beldero.hear.lib.bluetooth.comb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelUuid;

import app.callback.PollCallback;
import keystore.AndroidKeyStoreStandIn;
import sdk.base.core.app.transport.Transport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Binds the Service and drives its Transport against an MCHP device behind Robolectric's
 * Bluetooth shadows (A2DP connected, RFCOMM streams answered by a thread).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final byte[] INIT = {(byte) 0xAA, 0, 2, 8, 1, (byte) 0xF5};

    private final List<Object[]> events = new ArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private ServiceController<Service> controller;
    private OutputStream feeder;
    private Transport transport;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(SPP)});
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);

        // Every RFCOMM socket of the shadow device is this one; a thread plays the aid on it.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        feeder = shadow.getInputStreamFeeder();
        InputStream sink = shadow.getOutputStreamSink();
        Thread aid = new Thread(() -> answer(sink), "aid");
        aid.setDaemon(true);
        aid.start();
    }

    /** Answers the init query with vendor 2's reply and anything else with an ACK (event 54). */
    private void answer(InputStream sink) {
        byte[] buf = new byte[1024];
        try {
            int n;
            while ((n = sink.read(buf)) > 0) {
                byte[] got = Arrays.copyOf(buf, n);
                synchronized (received) {
                    received.write(got);
                }
                boolean init = Arrays.equals(got, INIT);
                feeder.write(init ? new byte[]{(byte) 0xAA, 0, 3, 0, 8, 0} : new byte[]{(byte) 0xAA, 0, 3, 0, 0x36, 0});
                feeder.flush();
            }
        } catch (Exception ignored) {
            // The socket closed.
        }
    }

    private void bind() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Service.class)
                .putExtra("action", 23)
                .putIntegerArrayListExtra("supportBtVendor", new ArrayList<>(Arrays.asList(2)));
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
        transport = ((Service.LocalBinder) controller.get().onBind(intent)).getService();
    }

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
    public void tearDown() throws Exception {
        System.clearProperty("hear.auth.url");
        feeder.close();
        if (controller != null) controller.destroy();
    }

    @Test
    public void bindConnectsToThePairedAidAndReportsItsVendor() {
        offline();
        bind();
        assertTrue(await(-30, null, 0).getBoolean("state"));
        assertEquals("00:11:22:33:44:55", await(-34, "state", 2).getString("mac"));
        await(-31, "data", 2);
        assertTrue(transport.sendCommand(26, null).getBoolean("data"));
        assertEquals(2, transport.sendCommand(27, null).getInt("data"));
        assertEquals("00:11:22:33:44:55", transport.sendCommand(25, null).getString("data"));
    }

    @Test
    public void dispatchedCommandReachesTheAidAsItsFrame() throws Exception {
        offline();
        bind();
        await(-31, "data", 2);
        Bundle args = new Bundle();
        args.putBoolean("afc", true);
        args.putInt("nrVadLevel", 5);
        assertTrue(transport.dispatch(43, args));
        byte[] frame = {(byte) 0xAA, 0, 19, 0x36, 0, 16, 0, 6};
        for (int i = 0; i < 50 && !contains(frame); i++) Thread.sleep(20);
        assertTrue(contains(frame));
    }

    private boolean contains(byte[] frame) {
        byte[] all;
        synchronized (received) {
            all = received.toByteArray();
        }
        for (int i = 0; i + frame.length <= all.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(all, i, i + frame.length), frame)) return true;
        }
        return false;
    }

    @Test
    public void probeAnsweredByTheAidMakesTheLinkReady() {
        offline();
        bind();
        await(-34, "state", 2);
        assertFalse(transport.supports(6));
        await(-29, null, 0);
        assertTrue(transport.supports(6));
    }

    @Test
    public void licenceWithoutNetworkEndsRefused() {
        offline();
        bind();
        Bundle result = await(-35, null, 0);
        assertEquals(-24, result.getInt("action"));
        assertEquals(0, result.getInt("authFunc"));
    }

    @Test
    public void licenceRequestThatFindsNoServerEndsRefused() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("hear.auth.url", "http://127.0.0.1:" + port + "/api/GetAuthorityByMacAddr");
        bind();
        Bundle result = await(-35, null, 0);
        assertEquals(-27, result.getInt("action"));
        assertEquals(0, result.getInt("authFunc"));
    }
}
