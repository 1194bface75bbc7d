/*
 * Asks the test activity to show step 8 when this runnable is executed.
 */
package com.beldero.hear.app.aid.test;

class StepEightRunnable implements Runnable {
    final Activity activity;

    StepEightRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showStep(8);
    }
}
