/*
 * Walks the Help screen that the main screen's action_bluetooth menu item opens. The About and
 * tutorial entries start their activities. The support entry starts a chooser around a mail
 * intent. Each click is checked through the intent Robolectric recorded, since no activity is
 * really launched; the tutorial is then built from its intent to read its title.
 */
package com.beldero.hear.app.aid.info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.beldero.hear.app.aid.MainActivity;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    @Test
    public void helpOpensAboutAndTutorialAndSendsSupportMail() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_bluetooth);
        Intent next = shadowOf(main).getNextStartedActivity();
        // The menu item targets HelpActivity, which is then built from that same intent.
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
        assertEquals(help.getString(R.string.title_app_alias), help.getTitle().toString());

        help.findViewById(R.id.help_about).performClick();
        // Only the target class is checked; About itself is not built here.
        assertEquals(AboutActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());

        help.findViewById(R.id.help_tutorial).performClick();
        Intent tutorial = shadowOf(help).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        // TutorialActivity shows its title in its own activity_title view, not in the window
        // title.
        assertEquals(t.getString(R.string.title_tutorial), ((TextView) t.findViewById(R.id.activity_title)).getText().toString());

        help.findViewById(R.id.help_support).performClick();
        // Support is started for a result with request code 2, and the mail intent is wrapped in a
        // chooser.
        ShadowActivity.IntentForResult chooser = shadowOf(help).getNextStartedActivityForResult();
        assertEquals(2, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser carries the real mail intent in EXTRA_INTENT.
        Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data is a bare mailto: with no address; the recipient comes from EXTRA_EMAIL.
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertArrayEquals(new String[] {help.getString(R.string.help_support_mail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is the app name followed by the version in brackets, with no space, e.g.
        // name(1.0.5).
        assertEquals(help.getString(R.string.app_name) + "(1.0.5)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
