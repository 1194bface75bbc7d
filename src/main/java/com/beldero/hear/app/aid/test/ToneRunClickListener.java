/*
 * Handles a true/false tone stage's buttons until the stage is released. tone_neg sends 0 to the
 * player and tone_pos sends 1.
 */
package com.beldero.hear.app.aid.test;

import android.view.View;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

class ToneRunClickListener implements View.OnClickListener {
    final ToneFragment.TrueFalseStage holder;

    ToneRunClickListener(ToneFragment.TrueFalseStage holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if(holder.trueFalseReleased)    return;


        final int id = v.getId();

        if(R.id.tone_neg==id)       holder.sendToPlayer(0);
        if(R.id.tone_pos==id)       holder.sendToPlayer(1);
        // Run starts playback and swaps itself for the two answer buttons. INVISIBLE keeps the run
        // button's layout space.
        if(R.id.tone_run==id) {
            holder.startPlayback();
            holder.positiveButton.setVisibility(View.VISIBLE);
            holder.negativeButton.setVisibility(View.VISIBLE);
            holder.runButton.setVisibility(View.INVISIBLE);
        }
    }
}
