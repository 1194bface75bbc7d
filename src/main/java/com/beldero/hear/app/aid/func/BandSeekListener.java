/*
 * Sends fine-band seek bar events to FineActivity. Every progress change refreshes the band's
 * label, and lifting the finger saves that bar's gain; touch start does nothing.
 */
package com.beldero.hear.app.aid.func;

import android.widget.SeekBar;

class BandSeekListener implements SeekBar.OnSeekBarChangeListener {
  private final FineActivity activity;

  BandSeekListener (FineActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
    activity.updateLabel(seekBar, progress);
  }

  @Override
  public void onStartTrackingTouch (SeekBar seekBar) {
    // unused
  }

  @Override
  public void onStopTrackingTouch (SeekBar seekBar) {
    // Saving waits until the drag ends, so one gain is stored per drag rather than one per
    // progress step.
    activity.saveBandGain(seekBar);
  }
}
