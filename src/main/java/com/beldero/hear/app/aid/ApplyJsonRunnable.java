/*
 * Runnable that passes the captured JSON list to MainActivity.setStores and then calls showStores,
 * so showStores runs after the list is set.
 */
package com.beldero.hear.app.aid;

import org.json.JSONArray;

final class ApplyJsonRunnable implements Runnable {
    final MainActivity activity;
    final JSONArray list;

    ApplyJsonRunnable(MainActivity activity, JSONArray list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public final void run() {
        MainActivity.setStores(this.activity, this.list);
        MainActivity.showStores(this.activity);
    }
}
