/*
 * Maps a small set of equalizer band gains onto a 32-point gain curve and back, with the math done
 * by an EqualizerCurve set up for the Bundle's band frequencies and sample rate and an FFT size of
 * 128. computeCurve builds a fresh curve from band gains, applyGain edits one band of an existing
 * curve in place, and reduceToBands reads the band gains back out of a 32-point curve. Every input
 * gain passes through the same clamp before it reaches the curve. After recycle, the three
 * conversion methods return null or do nothing.
 */
package app.audio.equalizer;

import android.os.Bundle;

import app.audio.AudioParams;
import app.audio.AudioParamsSpec;
import app.audio.equalizer.curve.EqualizerCurve;
import app.codec.Recyclable;
import app.util.ValueCodec;

import java.util.ArrayList;

// Converts band gains into a 32-point gain curve and back.
public final class EqualizerProcessor implements Recyclable {

    // frequencies fed to equalizer
    private int[] frequencies;

    private int sampleRate;

    private boolean released;

    private EqualizerCurve curve;

    /**
     * A missing "freq" array falls back to five default bands and a missing "sampleRate" to 44100;
     * the curve is configured again here because its own constructor sets it up for 32000 Hz.
     */
    public EqualizerProcessor(final Bundle bundle) {
        this.frequencies = bundle.getIntArray("freq");
        if (this.frequencies == null) {
            this.frequencies = new int[] {250, 1000, 2000, 4000, 6000};
        }
        this.sampleRate = bundle.getInt("sampleRate", 44100);
        final double[] bands = new double[this.frequencies.length];
        for (int i = 0; i < this.frequencies.length; i++) {
            bands[i] = this.frequencies[i];
        }
        curve = new EqualizerCurve(bands);
        curve.configure(sampleRate, 128);
    }

    /**
     * Null points count as 0 dB and other gains are clamped to [-16, 15], the range adjustBand
     * accepts, so a gain of 20 becomes 15 and cannot trigger its range exception.
     */
    private double applyBandRange(final AudioParamsSpec bandGain) {
        if (bandGain == null) {
            return 0.0;
        } else {
            return Math.max(-16.0, Math.min(15.0, bandGain.getGain()));
        }
    }

    public ArrayList<AudioParamsSpec> computeCurve(final ArrayList<AudioParamsSpec> bandValues) {
        if (released) {
            return null;
        }
        if (bandValues == null) {
            return null;
        }
        if (bandValues.isEmpty()) {
            return null;
        }
        // Gains keep list order, so the first entry is the target for the curve's first band
        // frequency.
        final double[] gains = new double[bandValues.size()];
        int index = 0;
        for (final AudioParamsSpec value : bandValues) {
            gains[index] = applyBandRange(value);
            index++;
        }
        final double[] values = curve.expand(gains);
        if (values == null) {
            return null;
        }
        if (values.length < 32) {
            return null;
        }
        final ArrayList<AudioParamsSpec> result = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            final AudioParams paramsSpec = AudioParams.create();
            paramsSpec.setGain(values[i]);
            // Each point's frequency is derived by ValueCodec from its index and the sample rate.
            paramsSpec.setFrequency(ValueCodec.scaleByRatio(i, sampleRate));
            result.add(paramsSpec);
        }
        return result;
    }

    /**
     * Rewrites the gains of the caller's first 32 points in place; changedGain's number selects
     * the band index in the curve, and its clamped gain is the target.
     */
    public void applyGain(final ArrayList<AudioParamsSpec> gainCurve, final AudioParamsSpec changedGain) {
        if (released) {
            return;
        }
        if (gainCurve == null) {
            return;
        }
        if (gainCurve.isEmpty()) {
            return;
        }
        if (changedGain == null) {
            return;
        }
        if (gainCurve.size() < 32) {
            return;
        }
        final double[] values = new double[32];
        for (int i = 0; i < 32; i++) {
            values[i] = applyBandRange(gainCurve.get(i));
        }
        // If adjustBand throws, newValues keeps the clamped input, so the points are still
        // rewritten with their clamped values.
        double[] newValues = values;
        try {
            newValues = curve.adjustBand(values, changedGain.getNumber(), applyBandRange(changedGain));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (newValues == null) {
            return;
        }
        if (newValues.length < 32) {
            return;
        }
        for (int i = 0; i < 32; i++) {
            final AudioParamsSpec point = gainCurve.get(i);
            // Null points were read as 0 dB above but are skipped when writing back.
            if (point != null) {
                point.setGain(newValues[i]);
            }
        }
    }

    public ArrayList<AudioParamsSpec> reduceToBands(final ArrayList<AudioParamsSpec> gainCurve) {
        if (released) {
            return null;
        }
        if (gainCurve == null) {
            return null;
        }
        if (gainCurve.isEmpty()) {
            return null;
        }
        final int length = gainCurve.size();
        // Unlike the other methods, this one accepts exactly 32 points and no more.
        if (length != 32) {
            return null;
        }
        final double[] values = new double[length];
        for (int i = 0; i < length; i++) {
            values[i] = applyBandRange(gainCurve.get(i));
        }
        final double[] bandValues = curve.toBands(values);
        if (bandValues == null) {
            return null;
        }
        if (bandValues.length != frequencies.length) {
            return null;
        }
        final ArrayList<AudioParamsSpec> result = new ArrayList<>();
        for (int i = 0; i < frequencies.length; i++) {
            final AudioParams band = AudioParams.create();
            band.setFrequency(frequencies[i]);
            band.setGain(bandValues[i]);
            result.add(band);
        }
        return result;
    }

    @Override
    public void recycle() {
        if (released) {
            return;
        }
        // Once this is set, the conversion methods return before touching the nulled fields, and a
        // repeated call stops at the check above.
        released = true;
        frequencies = null;
        curve = null;
    }

    public int getSampleRate() {
        return sampleRate;
    }

}
