/*
 * Takes a calibration reply. It drops the reply when the activity is destroyed, the bundle is null
 * or the "data" string does not parse as JSON. Otherwise, with an "error" of 0, it passes the JSON
 * to handleResult with code 2 and saves the raw string as "calibration" in the "settings"
 * preferences.
 */
package com.beldero.hear.app.aid.test;

import android.os.Bundle;

import app.callback.BundleCallback;
import app.util.BaseUtil;

import org.json.JSONObject;

class CalibrationListener implements BundleCallback {
    final Activity activity;

    CalibrationListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Bundle bundle) {
        if(activity.destroyed) return;
        if(null==bundle)    return;

        final String content = bundle.getString("data");
        final JSONObject data = BaseUtil.parseJsonObject(content);
        if(null==data)      return;

        // A missing error field reads as Integer.MIN_VALUE, so the reply is dropped like any
        // nonzero code.
        final int code = data.optInt("error", Integer.MIN_VALUE);
        if(0!=code)         return;

        activity.handleResult(2, data);
        BaseUtil.getSharedPrefs(activity.getApplicationContext(), "settings").edit().putString("calibration", content).apply();
    }
}
