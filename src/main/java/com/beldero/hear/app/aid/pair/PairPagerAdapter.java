package com.beldero.hear.app.aid.pair;

import a.i.a.g;
import a.i.a.m;
import a.i.a.x;

import android.os.Bundle;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

class PairPagerAdapter extends x {
    final Activity activity;

    PairPagerAdapter(Activity activity, m x) {
        super(x);

        this.activity = activity;
    }

    @Override
    public int a() {
        return 2;
    }

    @Override
    public g b(int position) {
        // Position is clamped to 0..2; 0 gives item 1, and 1 or 2 give item 2.
        final int pos = Math.max(0, Math.min(2, position));
        final Bundle args = new Bundle();
        // The keys "text" and "image" must match those PairItemFragment reads.
        args.putInt("text", pos==0 ? R.string.pair_item_1_text : R.string.pair_item_2_text);
        args.putInt("image", pos==0 ? R.drawable.ic_pair_item_1 : R.drawable.ic_pair_item_2);

        final g f = new PairItemFragment();
        f.m(args);

        return f;
    }
}
