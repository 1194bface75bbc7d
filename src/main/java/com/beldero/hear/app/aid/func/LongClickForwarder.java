/*
 * Sends long clicks to Activity.handleModeClick by view id; its boolean result tells Android
 * whether the long click was consumed.
 */
package com.beldero.hear.app.aid.func;

import android.view.View;

class LongClickForwarder implements View.OnLongClickListener {
  private final Activity activity;

  LongClickForwarder (Activity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onLongClick (View view) {
    return activity.handleModeClick(view.getId());
  }
}
