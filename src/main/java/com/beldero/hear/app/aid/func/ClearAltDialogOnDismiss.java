/*
 * When the dialog it listens to is dismissed, sets the activity's explainDialog to null, so later
 * null checks see no open dialog.
 */
package com.beldero.hear.app.aid.func;

import android.content.DialogInterface;

class ClearAltDialogOnDismiss implements DialogInterface.OnDismissListener {
  private final Activity activity;

  ClearAltDialogOnDismiss (Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onDismiss (DialogInterface dialog) {
    activity.explainDialog = null;
  }
}
