/*
 * Fills a caller-supplied bundle with matching left and right 85 dB tones for one band, then sends
 * it through the activity as command 48.
 */
package com.beldero.hear.app.aid;

import android.os.Bundle;

import app.hearing.channel.PureTone;

final class MaxLevelBundleRunnable implements Runnable {
    final MainActivity activity;
    final Bundle bundle;
    final int band;

    MaxLevelBundleRunnable(MainActivity activity, Bundle bundle, int band) {
        this.activity = activity;
        this.bundle = bundle;
        this.band = band;
    }

    @Override
    public final void run() {
        final double maxDb = 85.0;

        // This changes the caller's bundle in place, and any other keys it holds are sent along.
        bundle.putBundle("left", PureTone.makeToneBundle(band, maxDb));
        bundle.putBundle("right", PureTone.makeToneBundle(band, maxDb));
        MainActivity.sendCommand(activity, 48, bundle);
    }
}
