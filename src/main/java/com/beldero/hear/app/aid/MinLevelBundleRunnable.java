/*
 * Fills a caller-supplied bundle with matching left and right 0 dB tones for one band, then sends
 * it through the activity as command 48.
 */
package com.beldero.hear.app.aid;

import android.os.Bundle;

import app.hearing.channel.PureTone;

final class MinLevelBundleRunnable implements Runnable {
    final MainActivity activity;
    final Bundle bundle;
    final int band;

    MinLevelBundleRunnable(MainActivity activity, Bundle data, int band) {
        this.activity = activity;
        this.bundle = data;
        this.band = band;
    }

    @Override
    public final void run() {
        final double minDb = 0.0;

        // This overwrites any left or right entry already in the caller's bundle, and its other
        // keys go out unchanged.
        bundle.putBundle("left", PureTone.makeToneBundle(band, minDb));
        bundle.putBundle("right", PureTone.makeToneBundle(band, minDb));
        MainActivity.sendCommand(activity, 48, bundle);
    }
}
