/*
 * Opens the pairing guide from the main screen's pair option and checks its ViewPager. The pager
 * holds two pages, each with its own text and image. The settings preferences get their policy and
 * remind flags before MainActivity is built. The main looper then runs two seconds of queued work
 * before the click. Pages are found through the fragment manager by the pager's tag form, and
 * images are compared by the resource id they were made from.
 */
package com.beldero.hear.app.aid.pair;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.beldero.hear.app.aid.MainActivity;
import com.beldero.hear.app.aid.ResourceIds;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    @Test
    public void pairOptionOpensGuideThatTurnsItsTwoPages() {
        // commit writes synchronously, so the flags are stored before MainActivity reads its
        // preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("policy", true).putBoolean("remind", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the looper clock by 2 s and runs everything queued in that time before the pair
        // option is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(ResourceIds.option_pair).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Activity here is the pair package's own class, not android.app.Activity.
        assertEquals(Activity.class.getName(), next.getComponent().getClassName());

        Activity pair = Robolectric.buildActivity(Activity.class, next).setup().get();
        assertEquals(pair.getString(R.string.title_bluetooth_pairing), pair.getTitle().toString());
        ViewPager pager = pair.findViewById(R.id.pair_pages);
        assertEquals(2, pager.getAdapter().getCount());
        assertPage(pair, pager, 0, R.string.pair_item_1_text, R.drawable.ic_pair_item_1);
        // Smooth scroll is off and the looper is idled, so the second page's fragment exists
        // before it is checked.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertPage(pair, pager, 1, R.string.pair_item_2_text, R.drawable.ic_pair_item_2);
    }

    private static void assertPage(Activity pair, ViewPager pager, int item, int text, int image) {
        assertEquals(item, pager.getCurrentItem());
        // Finds the page by the tag android:switcher:<pager id>:<position>, the form
        // FragmentPagerAdapter gives its fragments.
        Fragment page = pair.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pair_pages + ":" + item);
        assertEquals(pair.getString(text), ((TextView) page.getView().findViewById(R.id.pair_item_text)).getText().toString());
        ImageView i = page.getView().findViewById(R.id.pair_item_image);
        // The drawable's shadow records the resource id it was created from, so the image is
        // compared by id rather than by pixels.
        assertEquals(image, shadowOf(i.getDrawable()).getCreatedFromResId());
    }
}
