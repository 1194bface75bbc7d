/*
 * Handles clicks in a triple-choice tone stage. tone_1 to tone_3 send answers 1 to 3 to the
 * player. Replay sends command 5 for a pure-tone stage and 207 otherwise.
 */
package com.beldero.hear.app.aid.test;

import android.view.View;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

class ToneClickListener implements View.OnClickListener {
    final ToneFragment.TripleStage holder;

    ToneClickListener(ToneFragment.TripleStage holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if(R.id.tone_0==id) {
            // The first tone_0 click only starts playback, reveals the three options and relabels
            // the button; later tone_0 clicks send answer 0.
            if(holder.started) {
                holder.sendToPlayer(0);
                return;
            }
            else {
                holder.started = true;
                holder.startPlayback();
                holder.option1.setVisibility(View.VISIBLE);
                holder.option2.setVisibility(View.VISIBLE);
                holder.option3.setVisibility(View.VISIBLE);
                holder.startButton.setText(R.string.test_tone_triple_tone_0);
            }
        }
        if(R.id.tone_1==id)         holder.sendToPlayer(1);
        if(R.id.tone_2==id)         holder.sendToPlayer(2);
        if(R.id.tone_3==id)         holder.sendToPlayer(3);
        if(R.id.tone_replay==id)    holder.sendCommand(holder.isPureTone() ? 5 : 207);
    }
}
