/*
 * Relays all three seek bar callbacks to the activity: progress with the user flag, touch start
 * with the bar's id and current progress, and touch end with the bar itself.
 */
package com.beldero.hear.app.aid.func;

import android.widget.SeekBar;

class SeekBarForwarder implements SeekBar.OnSeekBarChangeListener {
  private final Activity activity;

  SeekBarForwarder (Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
    activity.onSeekProgress(seekBar, progress, fromUser);
  }

  @Override
  public void onStartTrackingTouch (SeekBar seekBar) {
    activity.onSeekStart(seekBar.getId(), seekBar.getProgress());
  }

  @Override
  public void onStopTrackingTouch (SeekBar seekBar) {
    activity.onSeekStop(seekBar);
  }
}
