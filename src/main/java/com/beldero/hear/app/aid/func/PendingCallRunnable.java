package com.beldero.hear.app.aid.func;

/**
 * Defers activity.refreshSection with the captured property and state until it runs.
 */
class PendingCallRunnable implements Runnable {
  private final Activity activity;
  private final String property;
  private final int state;

  PendingCallRunnable (Activity activity, String property, int state) {
    this.activity = activity;
    this.property = property;
    this.state = state;
  }

  @Override
  public void run () {
    activity.refreshSection(property, state);
  }
}
