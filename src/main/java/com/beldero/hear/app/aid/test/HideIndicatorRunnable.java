/*
 * Passes a state change to a triple stage and then hides its replay button, skipping both once the
 * stage is released. The hide runs last, so it overrides any visibility set during onStateChanged.
 */
package com.beldero.hear.app.aid.test;

import android.os.Bundle;
import android.view.View;

class HideIndicatorRunnable implements Runnable {
    final Bundle data;
    final ToneFragment.TripleStage holder;
    final int action;

    HideIndicatorRunnable(ToneFragment.TripleStage holder, int action, Bundle data) {
        this.holder = holder;
        this.action = action;
        this.data = data;
    }

    @Override
    public void run() {
        if(holder.tripleReleased)    return;

        holder.onStateChanged(action, data);
        holder.replayButton.setVisibility(View.INVISIBLE);
    }
}
