/*
 * Sends command 48 with left and right 0 dB tones for one band, using a bundle created anew on
 * every run.
 */
package com.beldero.hear.app.aid;

import android.os.Bundle;

import app.hearing.channel.PureTone;

final class MinLevelRunnable implements Runnable {
    final MainActivity activity;
    final int band;

    MinLevelRunnable(MainActivity activity, int band) {
        this.activity = activity;
        this.band = band;
    }

    @Override
    public final void run() {
        final double minDb = 0.0;

        // No caller bundle is involved, so each run starts with no other keys.
        Bundle data = new Bundle();
        data.putBundle("left", PureTone.makeToneBundle(band, minDb));
        data.putBundle("right", PureTone.makeToneBundle(band, minDb));
        MainActivity.sendCommand(activity, 48, data);
    }
}
