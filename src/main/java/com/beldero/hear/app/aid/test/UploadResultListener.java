/*
 * Handles the audiogram upload reply. It drops the result when the owner is destroyed, the bundle
 * is null or its action is not -7. Otherwise it logs the HTTP code and reply body and posts an
 * UploadReplyTask carrying this listener to the owner.
 */
package com.beldero.hear.app.aid.test;

import android.os.Bundle;
import android.util.Log;

import app.callback.BundleCallback;
import app.hearing.request.AudiogramSubmitter;

class UploadResultListener implements BundleCallback {
    final ResultFragment.ToneResultHolder owner;
    final AudiogramSubmitter session;

    UploadResultListener(ResultFragment.ToneResultHolder holder, AudiogramSubmitter s) {
        owner = holder;
        session = s;
    }

    @Override
    public void onResult(Bundle bundle) {
        if(owner.destroyed)  return;

        if(null==bundle)    return;
        if(-7!=bundle.getInt("action")) return;

        // A missing httpCode reads as 0, and the task is posted whatever the code is.
        final int code = bundle.getInt("httpCode");
        final String data = bundle.getString("data");

        Log.d("ToneImpl", "upload to server httpCode="+code);
        Log.d("ToneImpl", "upload to server replyData="+data);


        owner.post(new UploadReplyTask(this));
    }
}
