/*
 * Shows one pairing page. It inflates the item layout without attaching it, then fills the text
 * and image from the "text" and "image" resource ids that PairPagerAdapter stores in its
 * arguments.
 */
package com.beldero.hear.app.aid.pair;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldero.hear.app.aid.base.BaseFragment;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;

public class PairItemFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.layout_pair_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle args = getArguments();
        // Without arguments the page keeps the layout's own text and image.
        if(null == args)    return;

        final TextView t = view.findViewById(R.id.pair_item_text);
        final ImageView i = view.findViewById(R.id.pair_item_image);
        // Both values are resource ids that setText and setImageResource resolve. A missing key
        // reads as 0, which is not a valid id.
        t.setText(         args.getInt("text"));
        i.setImageResource(args.getInt("image"));
    }
}
