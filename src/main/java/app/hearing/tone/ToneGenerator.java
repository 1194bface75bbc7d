/*
 * Builds a 16-bit PCM sine tone with linear fade-in and fade-out, configured through chained
 * setters and produced by generate(). The output is either a mono array or an interleaved
 * left/right array with the tone on one or both channels. The volume is a peak amplitude obtained
 * from DecibelUtil. The cancelled flag is checked inside the sample loops and makes generate()
 * return null.
 */
package app.hearing.tone;

import app.codec.Recyclable;
import app.util.DecibelUtil;

public final class ToneGenerator implements Recyclable {
	// The sample rate in frames per second.
	private int sampleRate;
	// The tone frequency in hertz.
	private int frequency;
	// The duration of the tone in milliseconds.
	private int durationMs;
	// Peak amplitude of the tone in sample units.
	private double volume;
	// Fade-in/out time.
	// The tone gradually fades in at the beginning and fades out at the end. Duration in milliseconds.
	// Default is 100 ms.
	private int fadeIn;
	private int fadeOut;
	// Flag used for early cancellation.
	private boolean cancelled = false;
	// Type of stereo: mono or channel
	private int stereoMode;
	private int channel = 0; // 0:both; 1:left; 2:right

	public ToneGenerator() {
		fadeIn = 100;
		fadeOut = 100;
		stereoMode = Stereo.MODE_CHANNEL;
		sampleRate = 44100;
		channel = 0;
	}

	private static double sine(final double radians) {
		return Math.sin(radians);
	}

	/**
	 * Frames are interleaved with left at even index i and right at odd index count = i + 1, so
	 * every count is doubled: at 44100 Hz a 100 ms fade is 4410 frames, or 8820 shorts. The
	 * unselected channel stays 0, and a channel other than 0, 1 or 2 leaves the whole array
	 * silent.
	 */
	private short[] generateChannel(final int channel) {
		if (cancelled) {
			return null;
		}

		// create an interleaved sample array
		final int fadeOutCount = 2 * (int) (sampleRate * msToSeconds(fadeOut));
		final int fadeInCount = 2 * (int) (sampleRate * msToSeconds(fadeIn));
		final int mainCount = 2 * (int) (sampleRate * msToSeconds(durationMs));
		final int size = fadeInCount + mainCount + fadeOutCount;
		final short[] data = new short[size];
		final double twoPi = 2.0 * Math.PI;
		final double fadeOutStart = size - fadeOutCount;
		final double fadeOutLength = fadeOutCount;
		final double period = (double) sampleRate / frequency;

		for (int count = 1, i = 0; count < data.length && !cancelled; count += 2, i += 2) {
			// Phase uses the frame number i/2 modulo one period, so both samples of a frame share
			// a value; a frequency of 0 makes the period infinite and the tone silent.
			double vol = volume * sine(twoPi * ((double) (i/2) % period / period));
			// fade-in
			if (i < fadeInCount) {
				vol = vol * ((double) i / fadeInCount);
			}
			// fade-out
			if (count > fadeOutStart) {
				// Fade-out scales by the shorts remaining, from 1 on the first faded frame down to
				// 2/fadeOutLength on the last frame.
				vol = vol * ((double) (data.length - i) / fadeOutLength);
			}

			final double offset = 0.0;
			if (vol > 0.0) {
				vol = vol - offset;
				if (vol < 0.0) vol = 0.0;
			} else {
				vol = vol - offset;
				if (vol > 0.0) vol = 0.0;
			}

			// Clamping to the short range before the cast stops large volumes from wrapping to the
			// opposite sign.
			final double sample = Math.max(-32768, Math.min(32767, vol));

			if (channel == 1) {
				data[i] = (short) sample;
			} else if (channel == 2) {
				data[count] = (short) sample;
			} else if (channel == 0) {
				data[count] = data[i] = (short) sample;
			}
		}

		return data;
	}

    /**
     * Produces the same tone as generateChannel with one sample per frame; the fade-out factor
     * falls to 1/fadeOutLength on the last sample.
     */
    private short[] generateMono() {
		if (cancelled) {
			return null;
		}

		// create a sample array
		final int fadeOutCount = (int) (sampleRate * msToSeconds(fadeOut));
		final int fadeInCount = (int) (sampleRate * msToSeconds(fadeIn));
		final int mainCount = (int) (sampleRate * msToSeconds(durationMs));
		final short[] data = new short[mainCount + fadeInCount + fadeOutCount];
		final double twoPi = 2.0 * Math.PI;
		final double fadeOutStart = data.length - fadeOutCount;
		final double fadeOutLength = fadeOutCount;
		final double period = (double) sampleRate / frequency;

		for (int i = 0; i < data.length && !cancelled; i++) {
			double vol = volume * sine(twoPi * ((double) i % period / period));

			// fade-in
			if (i < fadeInCount) {
				vol = vol * ((double) i / fadeInCount);
			}
			// fade-out
			if (i > fadeOutStart) {
				vol = vol * ((double) (data.length - i) / fadeOutLength);
			}

			final double offset = 0.0;
			if (vol > 0.0) {
				vol = vol - offset;
				if (vol < 0.0) vol = 0.0;
			} else {
				vol = vol - offset;
				if (vol > 0.0) vol = 0.0;
			}

			final double sample = Math.max(-32768, Math.min(32767, vol));
			data[i] = (short) sample;
		}
		return data;
	}

	private static double msToSeconds(int milliseconds) {
		return (double) milliseconds / 1000;
	}

	public ToneGenerator setVolume(double gain, double range, double loudness) {
		this.volume = DecibelUtil.dbToAmplitude(gain, range, loudness);
		return this;
	}

	public ToneGenerator setChannel(int channel) {
		this.channel = channel;
		return this;
	}

	public ToneGenerator setFrequency(int frequency) {
		this.frequency = frequency;
		return this;
	}

	public ToneGenerator setDuration(int durationMs) {
		this.durationMs = durationMs;
		return this;
	}

	/**
	 * Negative fades are clamped to 0, which disables that ramp.
	 */
	public ToneGenerator setFadeIn(int ms) {
		if (ms < 0) ms = 0;
		this.fadeIn = ms;
		return this;
	}

	public ToneGenerator setFadeOut(int ms) {
		if (ms < 0) ms = 0;
		this.fadeOut = ms;
		return this;
	}

	/**
	 * cancelled is cleared first, so null means it was set while the samples were being built.
	 */
	public short[] generate() {
		cancelled = false;
		final short[] data = stereoMode == Stereo.MODE_MONO ? generateMono() : generateChannel(channel);
		return cancelled ? null : data;
	}

	@Override
	public void recycle() {

	}

	/**
	 * Values for stereoMode; the constructor selects MODE_CHANNEL.
	 */
	private class Stereo {
		public static final int MODE_MONO    = 0;
		public static final int MODE_CHANNEL = 1;
	}
}
