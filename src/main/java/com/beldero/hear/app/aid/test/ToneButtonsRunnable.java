/*
 * Locks or unlocks a triple stage's start button, its three option buttons and its replay button,
 * skipping any that are null, unless the stage is released. Action 1 dims them to 0.3 and disables
 * them, action 2 restores and enables them, and any other action changes nothing.
 */
package com.beldero.hear.app.aid.test;

class ToneButtonsRunnable implements Runnable {
    final int action;
    final ToneFragment.TripleStage holder;

    ToneButtonsRunnable(ToneFragment.TripleStage holder, int action) {
        this.holder = holder;
        this.action = action;
    }

    @Override
    public void run() {
        if(holder.tripleReleased)    return;

        float alpha = 0.3f;
        boolean enabled = false;
        boolean willChange = false;
        if(1==this.action) {
            willChange = true;
            alpha = 0.3f;
            enabled = false;
        }
        else {
            willChange = false;
            alpha = 1.0f;
            enabled = true;
        }

        // On unlock, a pure-tone stage first sends command 2. If playback has already started, it
        // also runs pre-command 4 with no data. Both happen before the buttons are re-enabled.
        if(2==this.action) {
            if(holder.isPureTone()) {
                holder.sendCommand(2);
                if(holder.started)  holder.onPreCommand(4, null);
            }

            willChange = true;
            alpha = 1.0f;
            enabled = true;
        }

        if(willChange) {
            if(null!=holder.startButton) holder.startButton.setAlpha(alpha);
            if(null!=holder.startButton) holder.startButton.setEnabled(enabled);

            if(null!=holder.option1)     holder.option1.setAlpha(alpha);
            if(null!=holder.option1)     holder.option1.setEnabled(enabled);

            if(null!=holder.option2)     holder.option2.setAlpha(alpha);
            if(null!=holder.option2)     holder.option2.setEnabled(enabled);

            if(null!=holder.option3)     holder.option3.setAlpha(alpha);
            if(null!=holder.option3)     holder.option3.setEnabled(enabled);

            if(null!=holder.replayButton)     holder.replayButton.setAlpha(alpha);
            if(null!=holder.replayButton)     holder.replayButton.setEnabled(enabled);
        }
    }
}
