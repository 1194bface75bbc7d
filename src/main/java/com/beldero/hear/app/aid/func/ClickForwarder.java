/*
 * Sends every click to Activity.onClickId with only the clicked view's id, so one handler serves
 * many views.
 */
package com.beldero.hear.app.aid.func;

import android.view.View;

class ClickForwarder implements View.OnClickListener {
  private final Activity activity;

  ClickForwarder (Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick (View view) {
    activity.onClickId(view.getId());
  }
}
