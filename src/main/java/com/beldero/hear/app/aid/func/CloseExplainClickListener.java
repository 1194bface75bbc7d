/*
 * Dismisses the dialog it was built with, but only when the clicked view is the close_explain
 * button; clicks on other views do nothing.
 */
package com.beldero.hear.app.aid.func;

import android.app.Dialog;
import android.view.View;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

class CloseExplainClickListener implements View.OnClickListener {
  private final Activity activity;
  private final Dialog dialog;

  CloseExplainClickListener (Activity activity, Dialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public void onClick (View button) {
    if (button.getId() == R.id.close_explain) dialog.dismiss();
  }
}
