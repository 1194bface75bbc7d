/*
 * Locks or unlocks the run, positive and negative buttons of a true/false stage. Buttons that are
 * null are skipped, and nothing happens once the stage is released.
 */
package com.beldero.hear.app.aid.test;

class ToneAlphaRunnable implements Runnable {
    final int state;
    final ToneFragment.TrueFalseStage holder;

    ToneAlphaRunnable(ToneFragment.TrueFalseStage holder, int state) {
        this.holder = holder;
        this.state = state;
    }

    @Override
    public void run() {
        if(holder.trueFalseReleased)    return;

        boolean willChange = false;
        float alpha = 0.3f;
        boolean enable = false;
        // Only states 1 and 2 set willChange. State 1 dims to 0.3 and disables; state 2 restores
        // full alpha and enables. State 3, for example, leaves the buttons untouched even though
        // the else branch sets enable.
        if(1==state) {
            willChange = true;
            alpha = 0.3f;
            enable = false;
        }
        else {
            willChange = false;
            alpha = 1.0f;
            enable = true;
        }

        if(2==state) {
            willChange = true;
            alpha = 1.0f;
            enable = true;
        }

        if(willChange) {
            if(null!=holder.runButton) holder.runButton.setAlpha(alpha);
            if(null!=holder.runButton) holder.runButton.setEnabled(enable);

            if(null!=holder.positiveButton) holder.positiveButton.setAlpha(alpha);
            if(null!=holder.positiveButton) holder.positiveButton.setEnabled(enable);

            if(null!=holder.negativeButton) holder.negativeButton.setAlpha(alpha);
            if(null!=holder.negativeButton) holder.negativeButton.setEnabled(enable);
        }
    }
}
