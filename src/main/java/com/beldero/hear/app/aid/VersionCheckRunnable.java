package com.beldero.hear.app.aid;

import android.os.Bundle;

import app.util.BaseUtil;

import d.E;
import d.G;
import d.K;
import d.M;

import org.json.JSONArray;

final class VersionCheckRunnable implements Runnable {
    final MainActivity activity;
    final JSONArray postBody;

    VersionCheckRunnable(MainActivity activity, JSONArray postBody) {
        this.activity = activity;
        this.postBody = postBody;
    }

    @Override
    public final void run() {
        // Builds a local response instead of contacting the server.
        K.a_2 builder = new K.a_2();
        builder.a(200);
        builder.a(E.HTTP_2);

        G.a_2 urlBuilder = new G.a_2();
        urlBuilder.b("http://hearing-service.example/api/hs/PostJudgeStoreAppVer");
        builder.a(urlBuilder.a());
        builder.a("Simulate Web-Server response");

        // toString runs only when this executes, so the body text is the array's contents at run
        // time, not at construction.
        M responseBody = M.a(null, postBody.toString());
        builder.a(responseBody);

        K response = builder.a();

        Bundle data = new Bundle();
        data.putInt("action", 2);
        // closeQuietly runs right after this returns, so sendResponse must read all it needs
        // before returning.
        MainActivity.sendResponse(activity, data, response);

        BaseUtil.closeQuietly(response);
    }
}
