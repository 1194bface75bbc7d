/*
 * Runs EqualizerUtils.computeEqSettings on band data with a null entry and bands that share bins,
 * and checks the coarse and fine lists it returns. The call runs on a daemon thread with a
 * five-second join, so if it never finishes the case fails instead of hanging the run.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import app.audio.AudioParamsSpec;
import app.audio.equalizer.EqualizerProcessor;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EqualizerUtilsTest {

	private static Bundle point(int freq, double gain) {
		Bundle b = new Bundle();
		b.putInt("freq", freq);
		b.putDouble("gain", gain);
		return b;
	}

	@Test
	public void versionOneSkipsEmptyEntriesAndBandsSharingABinSettle() throws Exception {
		// At 44100 Hz 250 and 500 Hz both use bin 1, and 500 and 1000 Hz bin 2.
		int[] freq = {250, 500, 1000, 2000, 4000};
		Bundle info = new Bundle();
		info.putIntArray("freq", freq);
		Bundle data = new Bundle();
		data.putIntArray("freq", freq);
		// The leading null must be skipped; only 250, 500 and 1000 Hz have values, and 2000 and
		// 4000 Hz have none.
		data.putParcelableArrayList("data", new ArrayList<>(Arrays.asList(null, point(250, 30), point(500, 50), point(1000, 60))));
		Bundle[] out = new Bundle[1];
		Thread worker = new Thread(() -> out[0] = EqualizerUtils.computeEqSettings(data, new EqualizerProcessor(info)));
		worker.setDaemon(true);
		worker.start();
		worker.join(5000);
		assertFalse("still computing", worker.isAlive());
		Bundle result = out[0];
		// Input gains 30, 50 and 60 show up as 3, 5 and 6; the bands with no point stay at 0.
		double[] expected = {3, 5, 6, 0, 0};
		ArrayList<AudioParamsSpec> coarse = result.getParcelableArrayList("coarse");
		for (int i = 0; i < freq.length; i++) assertEquals(expected[i], coarse.get(i).getGain(), 0);
		ArrayList<AudioParamsSpec> fine = result.getParcelableArrayList("fine");
		// The fine list holds 32 points, and none may be NaN even where bands overlap in a bin.
		assertEquals(32, fine.size());
		for (AudioParamsSpec p : fine) assertFalse(Double.isNaN(p.getGain()));
	}
}
