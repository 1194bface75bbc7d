/*
 * Wraps one AudioManager and passes itself as the focus listener, so the same listener object is
 * used when focus is requested and when it is abandoned.
 */
package app.audio;

import android.media.AudioManager;
import android.util.Log;

import app.util.BaseUtil;

/**
 * Holds the audio focus for a tone engine: resume() asks for transient music focus, so other media
 * stays quiet while test tones play; pause() and release() give it back. A null manager does
 * nothing.
 */
public class AudioFocusController implements AudioManager.OnAudioFocusChangeListener {

    private AudioManager audioManager;

    public AudioFocusController(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public void pause() {
        BaseUtil.abandonAudioFocus(audioManager, this);
    }

    public void resume() {
        // Transient gain asks other players to pause or duck only while the tones play, rather
        // than taking focus for good.
        BaseUtil.requestAudioFocus(audioManager, this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public void release() {
        // Focus is abandoned while the manager is still set; after that the field is null, and
        // later resume() or pause() calls pass null.
        pause();
        audioManager = null;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes are only logged: losing focus does not stop or pause the tones.
        Log.d("AudioFocusController", "onAudioFocusChange: " + focusChange);
    }
}
