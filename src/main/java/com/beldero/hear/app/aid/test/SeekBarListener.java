/*
 * Forwards seek bar progress changes to the bar stage, including the fromUser flag that tells user
 * drags from changes made in code. Touch start and stop events are ignored.
 */
package com.beldero.hear.app.aid.test;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final ToneFragment.BarStage holder;

    SeekBarListener(ToneFragment.BarStage holder) {
        this.holder = holder;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        holder.onSeekChanged(seekBar, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
