/*
 * Generates a short left-only tone and checks that samples are interleaved stereo with a silent
 * right channel.
 */
package app.hearing.tone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToneGeneratorTest {
	@Test
	public void leftEarToneSoundsOnlyInTheLeftChannel() {
		short[] pcm = new ToneGenerator().setFrequency(1000).setDuration(100).setFadeIn(0).setFadeOut(0)
				.setVolume(60, 1, 6).setChannel(1).generate();
		// 100 ms at 44100 Hz is 4410 frames, two shorts each.
		assertEquals(2 * 4410, pcm.length);
		int peak = 0;
		for (int i = 0; i < pcm.length; i += 2) {
			peak = Math.max(peak, Math.abs(pcm[i]));
			assertEquals(0, pcm[i + 1]);
		}
		assertTrue(peak > 0);
	}
}
