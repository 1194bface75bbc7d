package com.beldero.hear.app.aid.test;

import android.os.Bundle;
import android.view.View;

class ShowIndicatorRunnable implements Runnable {
    final Bundle data;
    final ToneFragment.TripleStage holder;
    final int action;

    ShowIndicatorRunnable(ToneFragment.TripleStage holder, int action, Bundle data) {
        this.holder = holder;
        this.action = action;
        this.data = data;
    }

    @Override
    public void run() {
        // Skipped once the stage is released; otherwise the indicator and the replay button are
        // shown together.
        if(holder.tripleReleased)    return;

        holder.onStateChanged(action, data);
        holder.replayButton.setVisibility(View.VISIBLE);
    }
}
