/*
 * Handles the mode_details_nr_bar seek bar for one mode: touching it calls stopPollKeepFlag, and
 * lifting it stores the progress as nrVadLevel and sends the mode settings.
 */
package com.beldero.hear.app.aid.func;

import android.os.Bundle;
import android.widget.SeekBar;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

class NrBarListener implements SeekBar.OnSeekBarChangeListener {
  private final Activity activity;
  private final int mode;

  NrBarListener (Activity activity, int mode) {
    this.activity = activity;
    this.mode = mode;
  }

  @Override
  public void onProgressChanged (SeekBar bar, int level, boolean fromUser) {
    // unused
  }

  @Override
  public void onStartTrackingTouch (SeekBar bar) {
    activity.stopPollKeepFlag();
  }

  @Override
  public void onStopTrackingTouch (SeekBar bar) {
    // Other bars are ignored on release, though onStartTrackingTouch calls stopPollKeepFlag for
    // any bar.
    if (bar.getId() != R.id.mode_details_nr_bar) return;
    Bundle modeBundle = activity.getModeBundle(mode, true);
    // If the bundle is null the level is not stored, but sendModeSettings still runs.
    if (modeBundle != null) modeBundle.putInt("nrVadLevel", bar.getProgress());
    activity.sendModeSettings();
  }
}
