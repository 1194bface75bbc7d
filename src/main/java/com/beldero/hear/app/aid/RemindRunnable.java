/*
 * Runnable that, unless the activity is destroyed, opens page 4 when the remind preference in
 * settings is true or missing, and page 1 when it is false.
 */
package com.beldero.hear.app.aid;

final class RemindRunnable implements Runnable {
    final MainActivity activity;

    RemindRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        checkRemind();
    }

    public final void checkRemind() {
        boolean remind;
        if (MainActivity.isDestroyed(activity)) {
            return;
        }
        remind = MainActivity.getPrefs(this.activity, "settings").getBoolean("remind", true);

        MainActivity.showPage(this.activity, remind ? 4 : 1);

    }
}
