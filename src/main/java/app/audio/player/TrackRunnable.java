/*
 * Runs a TestPlayer's playback loop on the thread that command 203 starts.
 */
package app.audio.player;

class TrackRunnable implements Runnable {

    final TestPlayer player;

    TrackRunnable(TestPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        this.player.playLoop();
    }

}
