/*
 * Passes ear radio group changes to FineActivity.onEarChanged, which ignores every group except
 * fine_ear.
 */
package com.beldero.hear.app.aid.func;

import android.widget.RadioGroup;

class EarCheckListener implements RadioGroup.OnCheckedChangeListener {
  private final FineActivity activity;

  EarCheckListener (FineActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onCheckedChanged (RadioGroup group, int checkedId) {
    activity.onEarChanged(group.getId(), checkedId);
  }
}
