package com.beldero.hear.app.aid;

import android.os.Bundle;

import app.hearing.request.RequestHandler;

import net.SyncRequest;
import net.SyncResponse;

public final class MainActivitySyncCallback implements RequestHandler<Bundle> {

    final MainActivity activity;

    MainActivitySyncCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public SyncRequest buildRequest(Bundle k) {
        return MainActivity.buildRequest(this.activity, k);
    }

    @Override
    public void onResponse(Bundle k, SyncResponse response) {
        MainActivity.handleResponse(this.activity, k, response);
    }

    @Override
    public boolean shouldSync(Bundle k) {
        // Only bundles with "sync" set true are synced; a null bundle or a missing key means no
        // sync.
        return k != null && k.getBoolean("sync");
    }
}
