package com.beldero.hear.app.aid.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.RadioButton;

import com.beldero.hear.app.aid.base2.BluetoothActivity;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;
import com.beldero.hear.lib.bluetooth.comb.Service;

import keystore.AndroidKeyStoreStandIn;
import standin.HearingAidStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    private ServiceController<Service> service;
    private ActivityController<Activity> screen;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AndroidKeyStoreStandIn.install();
        HearingAidStandIn.install(HearingAidStandIn.MCHP);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Intent bind = new Intent(app, Service.class);
        service = Robolectric.buildService(Service.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service.class), service.get().onBind(bind));
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        service.destroy();
        HearingAidStandIn.uninstall();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void explore() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity.class).putExtra("isDual", true);
        screen = Robolectric.buildActivity(Activity.class, intent).setup();
        Activity a = screen.get();
        await(() -> BluetoothActivity.getProperty("haModeLevelStatus") != null);
        System.out.println("PROPS " + BluetoothActivity.getProperties());
        RadioButton m1 = a.findViewById(R.id.mode_1);
        System.out.println("mode1 " + m1.isChecked() + " " + m1.isEnabled());
    }
}
