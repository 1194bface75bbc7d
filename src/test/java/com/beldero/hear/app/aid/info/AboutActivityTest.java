/*
 * Checks the About screen in two ways. First it reaches the screen from the main screen through
 * Help, with an aid installed and the Service bound, so the firmware and product lines show what
 * the aid reported. Then it opens the screen directly and feeds replies to its onPoll by hand, to
 * show that only one cmd value updates those lines. Both tests clear the process-wide property
 * store of BluetoothActivity first. tearDown destroys any Service and uninstalls the aid, so the
 * next test starts without them.
 */
package com.beldero.hear.app.aid.info;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.beldero.hear.app.aid.MainActivity;
import com.beldero.hear.app.aid.base2.BluetoothActivity;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;
import com.beldero.hear.lib.bluetooth.comb.Service;

import standin.HearingAidStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.StartApp;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * Kept so tearDown can destroy it; it stays null in the test that never starts one.
     */
    private Service service;

    @After
    public void tearDown() {
        if (service != null) service.onDestroy();
        HearingAidStandIn.uninstall();
    }

    /**
     * Reads a view's text by id; the cast throws ClassCastException if the id is not a TextView.
     */
    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutFromHelpShowsFirmwareAndProductTheAidReports() throws Exception {
        HearingAidStandIn.install(HearingAidStandIn.MCHP);
        BluetoothActivity.getProperties().clear();
        // The Service as the app binds it, its licence request kept on this machine.
        service = StartApp.startService();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu is driven only once the aid's information reply has been stored under
        // haInformation, so About has a reply to show.
        StartApp.await(() -> BluetoothActivity.getProperty("haInformation") != null);
        // action_bluetooth opens HelpActivity; Robolectric only records the started intent, so
        // each next screen is built from getNextStartedActivity.
        shadowOf(main).clickMenuItem(R.id.action_bluetooth);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        help.findViewById(R.id.help_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(help).getNextStartedActivity()).setup().get();
        // Runs StartApp.settle for 500 ms so the screen's own work has run before its lines are
        // read.
        StartApp.settle(500);

        assertEquals(about.getString(R.string.title_about), about.getTitle().toString());
        // The app version line always carries the fixed 1.0.5.
        assertEquals(about.getString(R.string.about_app_version, "1.0.5"), text(about, R.id.about_app_ver));
        // The stand-in aid reports firmware 1.2 and product number 1.
        assertEquals(about.getString(R.string.about_fw_version, "1.1.2"), text(about, R.id.about_fw_ver));
        // The product number is shown as four zero-padded hex digits, so product 1 reads 0001.
        assertEquals(about.getString(R.string.about_product_number, "0001"), text(about, R.id.about_prod));
    }

    @Test
    public void openAboutFollowsOnlyTheInformationReply() {
        // Replies stored by screens of earlier tests stay in the process-wide store.
        BluetoothActivity.getProperties().clear();
        Application app = RuntimeEnvironment.getApplication();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
        // Opened with an empty property store, both lines start empty.
        assertEquals("", text(about, R.id.about_fw_ver));
        assertEquals("", text(about, R.id.about_prod));

        Bundle info = new Bundle();
        info.putInt("fwMajor", 3);
        info.putInt("fwMinor", 14);
        info.putInt("prodNum", 0x0A05);
        // A reply whose cmd is -31 is ignored, even though the bundle already holds firmware and
        // product values.
        info.putInt("cmd", -31);
        // The screen is called as a PollCallback would be, with code -36 and the reply bundle.
        about.onPoll(null, -36, info, null);
        StartApp.settle(0);
        assertEquals("", text(about, R.id.about_fw_ver));

        // The same bundle with cmd -27 is the reply the screen takes.
        info.putInt("cmd", -27);
        about.onPoll(null, -36, info, null);
        StartApp.settle(0);
        // Major 3 and minor 14 show as 1.3.14, behind a leading 1; 0x0A05 shows in lowercase as
        // 0a05.
        assertEquals(about.getString(R.string.about_fw_version, "1.3.14"), text(about, R.id.about_fw_ver));
        assertEquals(about.getString(R.string.about_product_number, "0a05"), text(about, R.id.about_prod));
    }
}
