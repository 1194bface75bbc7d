/*
 * Relays each poll result to a progress stage's onMessage, passing only the action and data and
 * ignoring the context and tag arguments.
 */
package com.beldero.hear.app.aid.test;

import android.os.Bundle;

import app.callback.PollCallback;

class ReplyDispatcher implements PollCallback {
    final ToneFragment.ProgressStage holder;

    ReplyDispatcher(ToneFragment.ProgressStage holder) {
        this.holder = holder;
    }

    @Override
    public void onPoll(Object ctx, int action, Bundle data, Object tag) {
        holder.onMessage(action, data);
    }
}
