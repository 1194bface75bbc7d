/*
 * Sends command 48 with left and right tones at band 0 and 0 dB, in a new bundle on each run.
 */
package com.beldero.hear.app.aid;

import android.os.Bundle;

import app.hearing.channel.PureTone;

final class ZeroLevelRunnable implements Runnable {
    final MainActivity activity;

    ZeroLevelRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Bundle data = new Bundle();
        // Band and level are both fixed here, so unlike the other level runnables this one takes
        // no band.
        data.putBundle("left", PureTone.makeToneBundle(0, 0.0));
        data.putBundle("right", PureTone.makeToneBundle(0, 0.0));
        MainActivity.sendCommand(activity, 48, data);
    }
}
