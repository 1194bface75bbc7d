/*
 * Delivers the stored data to a true/false stage as state change 5; the action is fixed here, not
 * passed in.
 */
package com.beldero.hear.app.aid.test;

import android.os.Bundle;

class ReplayRunnable implements Runnable {
    final Bundle data;
    final ToneFragment.TrueFalseStage holder;

    ReplayRunnable(ToneFragment.TrueFalseStage holder, Bundle data) {
        this.holder = holder;
        this.data = data;
    }

    @Override
    public void run() {
        holder.onStateChanged(5, data);
    }
}
