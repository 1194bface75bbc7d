/*
 * Passes prev, next and confirm clicks in FineActivity to onButtonClick by view id, which switches
 * page or closes.
 */
package com.beldero.hear.app.aid.func;

import android.view.View;

class NavClickListener implements View.OnClickListener {
  private final FineActivity activity;

  NavClickListener (FineActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick (View view) {
    activity.onButtonClick(view.getId());
  }
}
