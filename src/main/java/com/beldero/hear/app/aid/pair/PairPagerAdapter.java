/*
 * Supplies the pairing pager with two pages, building a new PairItemFragment whose arguments name
 * that page's text and image resources.
 */
package com.beldero.hear.app.aid.pair;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import android.os.Bundle;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

class PairPagerAdapter extends FragmentPagerAdapter {
    final Activity activity;

    PairPagerAdapter(Activity activity, FragmentManager fragmentManager) {
        super(fragmentManager);

        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        // Position is clamped to 0..2. Position 0 selects the first page's resources and any other
        // value selects the second, so position 1, or an out-of-range 7 clamped to 2, gives item
        // 2.
        final int pos = Math.max(0, Math.min(2, position));
        final Bundle args = new Bundle();
        args.putInt("text", pos==0 ? R.string.pair_item_1_text : R.string.pair_item_2_text);
        args.putInt("image", pos==0 ? R.drawable.ic_pair_item_1 : R.drawable.ic_pair_item_2);

        final Fragment f = new PairItemFragment();
        f.setArguments(args);

        return f;
    }
}
