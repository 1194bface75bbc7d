package com.beldero.hear.app.aid;

/**
 * Runnable that calls the activity's onDebugNumber with 4 when run.
 */
final class ShowPageRunnable implements Runnable {
    final MainActivity activity;

    ShowPageRunnable(MainActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.onDebugNumber(4);
    }
}
