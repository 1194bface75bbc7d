/*
 * Forwards every click on the views it is set on to the bar stage's onClick.
 */
package com.beldero.hear.app.aid.test;

import android.view.View;

class ViewClickListener implements View.OnClickListener {
    final ToneFragment.BarStage holder;

    ViewClickListener(ToneFragment.BarStage holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.onClick(v);
    }
}
