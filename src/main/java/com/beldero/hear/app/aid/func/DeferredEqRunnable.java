/*
 * Holds a property name and state so that FineActivity.applyStoredEq can run later;
 * onPropertyChanged posts it to the UI thread.
 */
package com.beldero.hear.app.aid.func;

class DeferredEqRunnable implements Runnable {
  private final FineActivity activity;
  private final String property;
  private final int state;

  DeferredEqRunnable (FineActivity activity, String property, int state) {
    this.activity = activity;
    this.property = property;
    this.state = state;
  }

  @Override
  public void run () {
    activity.applyStoredEq(property, state);
  }
}
