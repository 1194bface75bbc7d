/*
 * Routes each poll result to the fragment's current stage as a pre-command. The result is dropped
 * when the fragment is destroyed or has no stage.
 */
package com.beldero.hear.app.aid.test;

import android.os.Bundle;

import app.callback.PollCallback;

class ReplyRelay implements PollCallback {
    final ToneFragment host;

    ReplyRelay(ToneFragment host) {
        this.host = host;
    }

    @Override
    public void onPoll(Object ctx, int action, Bundle data, Object tag) {
        if(host.destroyed)  return;

        if(null!=host.stage)
        host.stage.onPreCommand(action, data);
    }
}
