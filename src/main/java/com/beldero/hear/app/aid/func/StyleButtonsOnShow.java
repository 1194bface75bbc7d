/*
 * When the reset prompt is shown, passes its positive, negative and neutral buttons to
 * AidUi.helper.disableSoundEffects. It does this at show time because AlertDialog.getButton only
 * returns buttons after the dialog has been created.
 */
package com.beldero.hear.app.aid.func;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.beldero.hear.app.aid.AidUi;

class StyleButtonsOnShow implements DialogInterface.OnShowListener {
  private final ModeDetailsClickListener owner;

  StyleButtonsOnShow (ModeDetailsClickListener owner) {
    this.owner = owner;
  }

  @Override
  public void onShow (DialogInterface dialog) {
    for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
      Button button = ((AlertDialog) dialog).getButton(which);
      AidUi.helper.disableSoundEffects(button);
    }
  }
}
