/*
 * Sends one silent tone at the pulse frequency to both sides, which ends a pulse. The same
 * instance is posted for every repeat of the series.
 */
package app.hearing.channel;

import android.os.Bundle;

class ToneOffTask implements Runnable {

    final PureTone owner;
    final int freq;

    ToneOffTask(PureTone owner, int freq) {
        this.owner = owner;
        this.freq = freq;
    }

    @Override
    public void run() {
        owner.log("play: toneOff");

        Bundle bundle = new Bundle();
        bundle.putInt("cmd", 48);
        bundle.putBundle("left", PureTone.makeToneBundle(freq, 0.0));
        bundle.putBundle("right", PureTone.makeToneBundle(freq, 0.0));
        owner.dispatch(3, bundle);
    }
}
