/*
 * Plays a tone through TestPlayer while an AudioTrack shadow keeps the short PCM samples and the
 * last stereo volume, then checks what was written. Commands enter through encode: 206 loads a
 * tone Bundle and 203 starts playback, which writes samples from another thread. The statics are
 * shared across tests, so count is reset before each one.
 */
package app.audio.player;

import static org.junit.Assert.assertEquals;

import android.media.AudioTrack;
import android.os.Bundle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestPlayerTest.CapturingAudioTrack.class)
public class TestPlayerTest {

	/** ShadowAudioTrack reads byte writes only; this keeps the first second of short samples and the volume. */
	@Implements(AudioTrack.class)
	public static class CapturingAudioTrack extends ShadowAudioTrack {
		/**
		 * Two shorts per frame for 44100 frames holds one second of interleaved stereo at 44.1
		 * kHz.
		 */
		static final short[] written = new short[2 * 44100];
		/**
		 * Volatile because the player's writing thread updates these while the test thread polls
		 * them.
		 */
		static volatile int count;
		static volatile float left = -1, right = -1;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Copies only what still fits, yet reports the full size so the player keeps writing
			// past the captured second.
			int n = Math.min(size, written.length - count);
			System.arraycopy(data, offset, written, count, n);
			count += n;
			return size;
		}

		@Implementation
		protected void native_setVolume(float l, float r) {
			left = l;
			right = r;
		}
	}

	@Before
	public void clear() {
		CapturingAudioTrack.count = 0;
	}

	@Test
	public void multipleModePlaysATrackWithoutCount() throws Exception {
		Bundle args = new Bundle();
		args.putBoolean("isMultiple", true);
		TestPlayer player = new TestPlayer(RuntimeEnvironment.getApplication(), args);
		Bundle tone = new Bundle();
		tone.putInt("freq", 1000);
		tone.putDouble("gain", 50);
		player.encode(206, tone);
		player.encode(203, null);
		// Polls for up to about five seconds until the buffer is full.
		for (int i = 0; i < 500 && CapturingAudioTrack.count < CapturingAudioTrack.written.length; i++) Thread.sleep(10);
		player.recycle();
		assertEquals(CapturingAudioTrack.written.length, CapturingAudioTrack.count);
	}

	@Test
	public void playsTheToneInTheRightEarOnly() throws Exception {
		Bundle args = new Bundle();
		args.putInt("mode", 1);
		TestPlayer player = new TestPlayer(RuntimeEnvironment.getApplication(), args);
		Bundle tone = new Bundle();
		tone.putInt("ear", 2);
		tone.putInt("freq", 1000);
		tone.putDouble("gain", 50);
		player.encode(206, tone);
		player.encode(203, null);
		for (int i = 0; i < 500 && CapturingAudioTrack.count < CapturingAudioTrack.written.length; i++) Thread.sleep(10);
		// Volumes are read before recycle so no later setVolume call can change the values checked
		// below.
		float left = CapturingAudioTrack.left, right = CapturingAudioTrack.right;
		player.recycle();

		short[] pcm = CapturingAudioTrack.written;
		assertEquals(pcm.length, CapturingAudioTrack.count);
		int crossings = 0;
		// Counts sign changes along the even-indexed samples; a 1000 Hz sine crosses zero twice a
		// cycle, so one second gives about 2000, within 20.
		for (int i = 2; i < pcm.length; i += 2) if ((pcm[i - 2] < 0) != (pcm[i] < 0)) crossings++;
		assertEquals(2000, crossings, 20);
		// 50 dB with the default calibration (dac -20, max 108): 10^(-38/20).
		assertEquals(0f, left, 0f);
		assertEquals(0.01259f, right, 1e-4f);
	}
}
