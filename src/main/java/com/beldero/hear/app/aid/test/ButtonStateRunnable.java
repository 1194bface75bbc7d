/*
 * Switches a bar stage between locked and unlocked. Status 1 disables the selected bar and
 * disables the next button, dimmed to 0.3 alpha. Status 2 re-enables both and restores full alpha.
 * Other values change nothing, and nothing happens at all once the stage's bar is released.
 */
package com.beldero.hear.app.aid.test;

import android.view.View;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

class ButtonStateRunnable implements Runnable {
    final int status;
    final ToneFragment.BarStage holder;

    ButtonStateRunnable(ToneFragment.BarStage holder, int status) {
        this.holder = holder;
        this.status = status;
    }

    @Override
    public void run() {
        if(holder.barReleased)    return;

        if(1==this.status) {
            if(null!=holder.selectedBar)    holder.setBarEnabled(holder.selectedBar, false);
            final View next = holder.findView(R.id.next);
            if(null!=next)  next.setEnabled(false);
            if(null!=next)  next.setAlpha(0.3f);
        }

        if(2==this.status) {
            if(null!=holder.selectedBar)    holder.setBarEnabled(holder.selectedBar, true);
            final View next = holder.findView(R.id.next);
            if(null!=next)  next.setEnabled(true);
            if(null!=next)  next.setAlpha(1.0f);
        }
    }
}
