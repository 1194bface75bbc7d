/*
 * Adapts MainActivity to RequestHandler for Bundle data: building the OkHttp request and handling
 * its response are delegated to MainActivity static methods together with the captured activity.
 */
package com.beldero.hear.app.aid;

import android.os.Bundle;

import app.hearing.request.RequestHandler;

import okhttp3.Request;
import okhttp3.Response;

public final class MainActivitySyncCallback implements RequestHandler<Bundle> {

    final MainActivity activity;

    MainActivitySyncCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Request buildRequest(Bundle data) {
        return MainActivity.buildRequest(this.activity, data);
    }

    @Override
    public void handleResponse(Bundle data, Response response) {
        MainActivity.handleResponse(this.activity, data, response);
    }

    @Override
    public boolean isSync(Bundle data) {
        // A null bundle and a missing sync key both count as not sync, since getBoolean defaults
        // to false.
        return data != null && data.getBoolean("sync");
    }
}
