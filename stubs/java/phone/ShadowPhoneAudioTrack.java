package phone;

import android.media.AudioTrack;

import java.util.concurrent.locks.LockSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * STAND-IN for the phone's audio output (not part of the app): Robolectric's AudioTrack shadow
 * takes no short samples, so this one takes them as a phone's streaming output does. A write
 * counts all it was given and, once about 100 ms are queued, blocks for as long as the samples
 * play at the track's rate, so a writer loop runs at the pace of real audio.
 */
@Implements(AudioTrack.class)
public class ShadowPhoneAudioTrack extends ShadowAudioTrack {
    private static final long QUEUED_NANOS = 100_000_000L;

    @RealObject
    private AudioTrack track;
    private long playedUntil;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        int frames = size / Math.max(1, track.getChannelCount());
        long now = System.nanoTime();
        playedUntil = Math.max(playedUntil, now) + frames * 1_000_000_000L / Math.max(1, track.getSampleRate());
        // A non-blocking write still reports every sample as written, while a phone's track takes
        // only what fits its buffer.
        if (blocking && playedUntil - now > QUEUED_NANOS) LockSupport.parkNanos(playedUntil - now - QUEUED_NANOS);
        return size;
    }
}
