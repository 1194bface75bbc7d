/*
 * Passes radio group selection changes to Activity.onRadioChecked as the group's view id and the
 * checked button id, so a single method can tell groups apart.
 */
package com.beldero.hear.app.aid.func;

import android.widget.RadioGroup;

class CheckedChangeForwarder implements RadioGroup.OnCheckedChangeListener {
  private final Activity activity;

  CheckedChangeForwarder (Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onCheckedChanged (RadioGroup radioGroup, int checkedId) {
    activity.onRadioChecked(radioGroup.getId(), checkedId);
  }
}
