/*
 * Selects one option in a progress stage's group by clearing the current check and then checking
 * the given id, unless the stage is released.
 */
package com.beldero.hear.app.aid.test;

class CheckSelectRunnable implements Runnable {
    final int id;
    final ToneFragment.ProgressStage holder;

    CheckSelectRunnable(ToneFragment.ProgressStage holder, int checkId) {
        this.holder = holder;
        this.id = checkId;
    }

    @Override
    public void run() {
        if(holder.progressReleased)    return;

        holder.progressGroup.clearCheck();
        holder.progressGroup.check(id);
    }
}
