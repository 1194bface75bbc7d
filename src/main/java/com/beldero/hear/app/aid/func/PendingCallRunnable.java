package com.beldero.hear.app.aid.func;

/**
 * Defers activity.refreshSection with the captured property and mode until it runs.
 */
class PendingCallRunnable implements Runnable {
  private final Activity activity;
  private final String property;
  private final int mode;

  PendingCallRunnable (Activity activity, String property, int mode) {
    this.activity = activity;
    this.property = property;
    this.mode = mode;
  }

  @Override
  public void run () {
    activity.refreshSection(property, mode);
  }
}
