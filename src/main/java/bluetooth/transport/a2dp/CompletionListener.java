/*
 * Restarts the owner's silence track each time the player finishes, through restartSilence and its
 * checks.
 */
package bluetooth.transport.a2dp;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener {
    CompletionListener(A2dpTransport t) {
        owner = t;
    }

    final A2dpTransport owner;
    @Override
    public void onCompletion(MediaPlayer mp) {
        owner.restartSilence();
    }
}
