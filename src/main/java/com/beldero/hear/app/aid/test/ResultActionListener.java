/*
 * Turns a click on the save button into holder.submit() and a click on the retake button into
 * holder.retake(); any other view does nothing.
 */
package com.beldero.hear.app.aid.test;

import android.view.View;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

/**
 * Shared by the result screen's save and retake buttons.
 */
class ResultActionListener implements View.OnClickListener {

    final ResultFragment.ResultHolder holder;

    ResultActionListener(ResultFragment.ResultHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (R.id.save == id) holder.submit();
        if (R.id.retake == id) holder.retake();
    }
}
