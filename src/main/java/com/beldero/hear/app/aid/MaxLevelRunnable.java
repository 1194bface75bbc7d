/*
 * Sends command 48 with left and right tones at 85 dB for one band, built in a fresh bundle on
 * each run.
 */
package com.beldero.hear.app.aid;

import android.os.Bundle;

import app.hearing.channel.PureTone;

final class MaxLevelRunnable implements Runnable {
    final MainActivity activity;
    final int band;

    MaxLevelRunnable(MainActivity activity, int band) {
        this.activity = activity;
        this.band = band;
    }

    @Override
    public final void run() {
        final double maxDb = 85.0;

        // A new bundle per run means repeated posts never share state.
        Bundle data = new Bundle();
        data.putBundle("left", PureTone.makeToneBundle(band, maxDb));
        data.putBundle("right", PureTone.makeToneBundle(band, maxDb));
        MainActivity.sendCommand(activity, 48, data);
    }
}
