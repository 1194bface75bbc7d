/*
 * Hosts the pairing walkthrough. After the base setup installs the pairing layout, onCreate sets
 * the tag and title and attaches a PairPagerAdapter to the pair_pages ViewPager, which supplies
 * its two PairItemFragment pages.
 */
package com.beldero.hear.app.aid.pair;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.beldero.hear.app.aid.base2.BaseActivity;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;

public final class Activity extends BaseActivity {
    @Override
    protected void setupContent() {
        super.setupContent();

        this.setContentView(R.layout.activity_layout_pair);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "Pair-Activity";
        setTitle(R.string.title_bluetooth_pairing);

        // The layout must contain pair_pages; otherwise setAdapter is called on null and throws.
        final ViewPager content = findViewById(R.id.pair_pages);
        // The adapter gets this activity and its fragment manager.
        final PairPagerAdapter a = new PairPagerAdapter(this, this.getSupportFragmentManager());
        content.setAdapter(a);
    }
}
