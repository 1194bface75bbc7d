/*
 * Sends the tone for one pulse. Frequency, ear and the already adjusted gain are fixed when play
 * schedules it, so later settings changes leave pending pulses untouched. Ear 1 mutes the right
 * side and ear 2 the left.
 */
package app.hearing.channel;

import android.os.Bundle;

class ToneOnTask implements Runnable {

    final PureTone owner;
    final int freq, ear;
    final double gain;

    ToneOnTask(PureTone owner, int freq, int ear, double gain) {
        this.owner = owner;
        this.freq = freq;
        this.ear = ear;
        this.gain = gain;
    }

    @Override
    public void run() {
        owner.log("play: toneOn");

        Bundle params = new Bundle();
        params.putInt("cmd", 48);
        params.putBundle("left", PureTone.makeToneBundle(freq, ear == 2 ? 0.0 : gain));
        params.putBundle("right", PureTone.makeToneBundle(freq, ear == 1 ? 0.0 : gain));
        owner.dispatch(3, params);
    }
}
