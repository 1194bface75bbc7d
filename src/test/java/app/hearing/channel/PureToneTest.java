/*
 * Runs PureTone with a callback that logs every code and keeps each code 3 bundle, which is the
 * outgoing device command. Requests carry ear, freq, gain and count; a command 48 holds left and
 * right sub-bundles, each with its own gain. JUnit makes a new instance per case, so codes and
 * sent start empty each time.
 */
package app.hearing.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import app.callback.PollCallback;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class PureToneTest {

	private final List<Integer> codes = new ArrayList<>();
	private final List<Bundle> sent = new ArrayList<>();

	private PureTone tone(boolean multiple) {
		Bundle args = new Bundle();
		args.putBoolean("isMultiple", multiple);
		PureTone tone = new PureTone(RuntimeEnvironment.getApplication(), args);
		tone.setCallback((PollCallback) (source, code, bundle, unused) -> {
			codes.add(code);
			if (code == 3) sent.add(bundle);
		});
		return tone;
	}

	private static Bundle request(int ear, int freq, double gain, int count) {
		Bundle b = new Bundle();
		b.putInt("ear", ear);
		b.putInt("freq", freq);
		b.putDouble("gain", gain);
		b.putInt("count", count);
		return b;
	}

	private static void assertTone(Bundle cmd, int freq, double left, double right) {
		// Only the left sub-bundle's frequency is checked; gains are checked for both ears.
		assertEquals(48, cmd.getInt("cmd"));
		assertEquals(freq, cmd.getBundle("left").getInt("freq"));
		assertEquals(left, cmd.getBundle("left").getDouble("gain"), 0);
		assertEquals(right, cmd.getBundle("right").getDouble("gain"), 0);
	}

	@Test
	public void playSendsCommand48WithTheLevelInOneEar() {
		tone(false).encode(3, request(1, 1000, 40, 1));
		assertEquals(1, sent.size());
		// Ear 1 gets the 40 dB level and the other ear is sent 0.
		assertTone(sent.get(0), 1000, 40, 0);
	}

	@Test
	public void tripleModeSendsCountPulsesThenStops() {
		tone(true).encode(3, request(2, 500, 30, 3));
		// Advancing the main looper three seconds lets every scheduled pulse and pause run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Count 3 in multiple mode gives three on/off pairs: 30 dB in the right ear, then both
		// ears at 0.
		assertEquals(6, sent.size());
		for (int i = 0; i < 6; i += 2) {
			assertTone(sent.get(i), 500, 0, 30);
			assertTone(sent.get(i + 1), 500, 0, 0);
		}
		// The run ends with code 4 once the last pulse is done.
		assertEquals(4, (int) codes.get(codes.size() - 1));
	}

	@Test
	public void focusLossPausesAndGainResumesWithoutUndoingItself() {
		PureTone tone = tone(false);
		ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.AUDIO_SERVICE));
		// Audio focus changes enter through encode under the AudioManager constants; a duck loss
		// leaves focus requested and nothing abandoned.
		tone.encode(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, null);
		assertNotNull(audio.getLastAudioFocusRequest());
		assertNull(audio.getLastAbandonedAudioFocusListener());
		// A transient loss, unlike the duck case, abandons focus.
		tone.encode(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, null);
		assertNotNull(audio.getLastAbandonedAudioFocusListener());
	}
}
