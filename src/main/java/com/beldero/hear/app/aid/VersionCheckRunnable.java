/*
 * Passes the activity a locally built HTTP 200 response whose body is the given JSON array's text,
 * tagged with action 2, then closes it.
 */
package com.beldero.hear.app.aid;

import android.os.Bundle;

import app.util.BaseUtil;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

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
        Response.Builder builder = new Response.Builder();
        // Response.Builder.build throws unless code, protocol, request and message are all set.
        builder.code(200);
        builder.protocol(Protocol.HTTP_2);

        Request.Builder urlBuilder = new Request.Builder();
        urlBuilder.url("http://hearing-service.example/api/hs/PostJudgeStoreAppVer");
        builder.request(urlBuilder.build());
        builder.message("Simulate Web-Server response");

        // With a null media type, OkHttp encodes the JSON text as UTF-8.
        ResponseBody responseBody = ResponseBody.create(null, postBody.toString());
        builder.body(responseBody);

        Response response = builder.build();

        Bundle data = new Bundle();
        data.putInt("action", 2);
        MainActivity.sendResponse(activity, data, response);

        // The response is closed once sendResponse returns, so its body must be consumed inside
        // that call.
        BaseUtil.closeQuietly(response);
    }
}
