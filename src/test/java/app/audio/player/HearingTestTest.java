/*
 * Drives HearingTest through its listener, where code 3 carries the question bundle and code 4
 * carries the finished results under "data", and answers with reply(1) for heard or reply(0) for
 * missed. Each case builds a fresh HearingTest from a Bundle of options and checks the ear,
 * frequency and gain of the delivered results.
 */
package app.audio.player;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import app.callback.PollCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HearingTestTest {

	/** Runs the test, answering each question with the hearer's threshold: heard at or above it. */
	private static List<Bundle> run(Bundle args, ToIntFunction<Bundle> threshold) {
		HearingTest test = new HearingTest(args);
		// A one-element array lets the listener lambda store the latest question, since a lambda
		// can only capture effectively final locals.
		Bundle[] question = new Bundle[1];
		List<Bundle> result = new ArrayList<>();
		test.setListener((PollCallback) (source, code, bundle, unused) -> {
			if (code == 3) question[0] = bundle;
			if (code == 4) result.addAll(bundle.<Bundle>getParcelableArrayList("data"));
		});
		test.start();
		// The loop stops as soon as code 4 results arrive; the cap of 100 replies keeps a run that
		// never reports from spinning forever.
		for (int i = 0; i < 100 && result.isEmpty(); i++) {
			Bundle q = question[0];
			test.reply(q.getDouble("gain") >= threshold.applyAsInt(q) ? 1 : 0);
		}
		return result;
	}

	@Test
	public void bisectionEndsWithEachEarsThresholds() {
		Bundle args = new Bundle();
		args.putBoolean("isDual", true);
		args.putBoolean("isStep5Decibel", true);
		args.putIntegerArrayList("freq", new ArrayList<>(Arrays.asList(1000, 2000)));
		// left ear hears 30 dB at 1 kHz and 45 at 2 kHz; the right ear needs 10 dB more
		List<Bundle> data = run(args, q -> (q.getInt("freq") == 1000 ? 30 : 45) + (q.getInt("ear") == 2 ? 10 : 0));
		// Results come out grouped by ear, all left-ear (1) frequencies first, then the right ear
		// (2), each at the threshold the hearer function sets.
		int[][] expected = {{1, 1000, 30}, {1, 2000, 45}, {2, 1000, 40}, {2, 2000, 55}};
		assertEquals(expected.length, data.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], data.get(i).getInt("ear"));
			assertEquals(expected[i][1], data.get(i).getInt("freq"));
			assertEquals(expected[i][2], data.get(i).getDouble("gain"), 0);
		}
	}

	@Test
	public void lowLadderSettlesAtTheSixtyRung() {
		Bundle args = new Bundle();
		args.putIntegerArrayList("freq", new ArrayList<>(Arrays.asList(63)));
		// 70 heard -> 50 missed -> 60: heard records 60, missed records 70
		assertEquals(60, run(args, q -> 60).get(0).getDouble("gain"), 0);
		// A new run starts from the same args, so the 65 dB hearer misses the 60 rung and the
		// result falls back to the 70 rung.
		assertEquals(70, run(args, q -> 65).get(0).getDouble("gain"), 0);
	}

	@Test
	public void goingBackFromTheFirstToneEndsTheRunAndARestartKeepsDeliveredResults() {
		Bundle args = new Bundle();
		args.putBoolean("isGoBack", true);
		args.putIntegerArrayList("freq", new ArrayList<>(Arrays.asList(1000)));
		HearingTest test = new HearingTest(args);
		List<Bundle> result = new ArrayList<>();
		test.setListener((PollCallback) (source, code, bundle, unused) -> {
			if (code == 4) result.addAll(bundle.<Bundle>getParcelableArrayList("data"));
		});
		test.start();
		// At the first tone previous() returns -1, and the test then expects the run to be over.
		assertEquals(-1, test.previous());
		for (int i = 0; i < 4; i++) test.reply(1); // answers to the question still shown are not taken
		assertEquals(0, result.size());
		test.start();
		for (int i = 0; i < 4; i++) test.reply(1); // heard at 50, 30, 20 and 10
		// This restart follows a finished run, and the single result delivered for it must neither
		// be cleared nor repeated.
		test.start();
		assertEquals(1, result.size());
		assertEquals(10, result.get(0).getDouble("gain"), 0);
	}
}
