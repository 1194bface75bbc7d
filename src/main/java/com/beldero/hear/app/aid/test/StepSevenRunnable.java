/*
 * Asks the test activity to show step 7 when this runnable is executed.
 */
package com.beldero.hear.app.aid.test;

class StepSevenRunnable implements Runnable {
    final Activity activity;

    StepSevenRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showStep(7);
    }
}
