/*
 * Handles the OK and Cancel buttons of the reset-mode prompt built by ModeDetailsClickListener,
 * reaching the activity and mode through that owner.
 */
package com.beldero.hear.app.aid.func;

import android.content.DialogInterface;
import android.os.Bundle;

class ResetConfirmListener implements DialogInterface.OnClickListener {
  private final ModeDetailsClickListener owner;

  ResetConfirmListener (ModeDetailsClickListener owner) {
    this.owner = owner;
  }

  @Override
  public void onClick (DialogInterface dialog, int which) {
    dialog.dismiss();
    // The dialog is dismissed for either button; only the positive button goes on to apply the
    // mode preset.
    if (which != DialogInterface.BUTTON_POSITIVE) return;
    final Bundle modeBundle = owner.activity.getModeBundle(owner.mode, true);
    // Details are re-enabled only when applyModePreset reports success.
    if (owner.activity.applyModePreset(owner.mode, modeBundle)) {
      owner.activity.setModeDetailsEnabled(true);
    }
  }
}
