/*
 * On dismissal, sets the activity's modeDetailsView to null; it clears a view reference, not a
 * dialog, even though the class name says dialog.
 */
package com.beldero.hear.app.aid.func;

import android.content.DialogInterface;

class ClearDialogOnDismiss implements DialogInterface.OnDismissListener {
  private final Activity activity;

  ClearDialogOnDismiss (Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onDismiss (DialogInterface dialog) {
    activity.modeDetailsView = null;
  }
}
