package com.beldero.hear.app.aid;

import android.os.Bundle;

import app.hearing.channel.PureTone;

/**
 * Runnable that sends command 48 through MainActivity with a bundle of two PureTone tone bundles
 * for the captured band: left built with 0.0 and right with 85.0 as the second argument.
 */
final class BandGainRunnable implements Runnable {
    final MainActivity activity;
    final int band;

    BandGainRunnable(MainActivity activity, int band) {
        this.activity = activity;
        this.band = band;
    }

    @Override
    public final void run() {
        Bundle b = new Bundle();

        b.putBundle("left", PureTone.makeToneBundle(this.band, 0.0d));
        b.putBundle("right", PureTone.makeToneBundle(band, 85.0d));

        MainActivity.sendCommand(this.activity, 48, b);
    }
}
