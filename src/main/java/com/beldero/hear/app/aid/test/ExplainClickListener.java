/*
 * Handles a click on the result_explain view of a photo result by building a bundle with what code
 * 3 and sending it to the fragment through the holder.
 */
package com.beldero.hear.app.aid.test;

import android.view.View;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

class ExplainClickListener implements View.OnClickListener {

    final ResultFragment.PhotoResultHolder holder;

    ExplainClickListener(ResultFragment.PhotoResultHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.result_explain) {
            holder.deliver(holder.createBundle(3));
        }
    }
}
