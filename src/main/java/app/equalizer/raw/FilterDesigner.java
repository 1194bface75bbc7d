/*
 * Designs up to five biquad sections and encodes them as 42 fixed-point 16-bit words. init must
 * run first: it creates the sections, zeroes them and attaches the shared DecibelConverter.
 * designSection fills one section from gain, cutoff, Q and sample rate. buildCoefficients then
 * orders the bands by linear gain and writes eight words per band, two each for feedforward and
 * feedback indexes 2 and 1. It pads unused bands with zeros and ends with two words for the
 * combined gain. Index 0 is not sent, since design normalizes it to 1.0.
 */
package app.equalizer.raw;

import android.util.Log;

final class FilterDesigner {
    private static FilterDesigner instance;

    private boolean debug = false;
    private static boolean guardGainOverflow = true;
    /**
     * Five bands of eight words plus two gain words fill all 42 entries.
     */
    short[] coefficients = new short[42];

    protected BiquadSection[] sections = null;
    public DecibelConverter converter = null;

    private FilterDesigner() {
    }

    public static FilterDesigner getInstance() {
        if (instance == null) {
            instance = new FilterDesigner();
        }
        return instance;
    }

    /**
     * Rounds halves upward: 2.5 gives 3.0 and -2.5 gives -2.0, because the fraction is measured
     * above the floor, which for -2.5 is -3.
     */
    public double roundToNearest(double value) {
        double result;
        double fractional = Math.floor(value);
        result = (value - fractional) * 2.0 >= 1.0 ? fractional + 1.0 : fractional;
        return result;
    }

    public int designSection(int idx, double gain, double cutoff, double q, double sampleRate) {
        // Returns 0 and leaves the section untouched when the cutoff lies above half the sample
        // rate.
        if (sampleRate / 2.0 - cutoff < 0.0) {
            return 0;
        }
        sections[idx].order = 2;
        // A gain of exactly 1.0 yields a pass-through section and replaces the order 2 set just
        // above with 0.
        if (gain == 1.0) {
            sections[idx].setOrder(0);
            sections[idx].setGain(1.0);
            sections[idx].setFeedback(0, 1.0);
            sections[idx].setFeedforward(0, 1.0);
            sections[idx].setFeedback(1, 0.0);
            sections[idx].setFeedforward(1, 0.0);
            sections[idx].setFeedback(2, 0.0);
            sections[idx].setFeedforward(2, 0.0);
            return 1;
        }
        // Prewarps the cutoff for the bilinear transform as tan(pi * cutoff / sampleRate), e.g.
        // 1000 at 44100 gives about 0.0714.
        double warpedCutoff = Math.tan(6.2831853071796 * cutoff / sampleRate / 2.0);
        BiquadSection section = sections[idx];
        // Only the feedforward terms carry gain, so the response is 1 at DC and at Nyquist and
        // equals gain at the cutoff.
        double numNumerator = gain * warpedCutoff / q + 1.0 + warpedCutoff * warpedCutoff;
        section.setFeedforward(0, numNumerator);
        sections[idx].setFeedforward(1, (warpedCutoff * warpedCutoff - 1.0) * 2.0);
        sections[idx].setFeedforward(2, 1.0 - gain * warpedCutoff / q + warpedCutoff * warpedCutoff);
        sections[idx].setFeedback(0, (1.0 + (warpedCutoff / q)) + (warpedCutoff * warpedCutoff));
        sections[idx].setFeedback(1, (warpedCutoff * warpedCutoff - 1.0) * 2.0);
        sections[idx].setFeedback(2, ((1.0 - (warpedCutoff / q)) + (warpedCutoff * warpedCutoff)));
        // Each coefficient set is divided by its own index-0 term so both start at 1.0, and the
        // ratio of those two terms moves into the section gain.
        double scaleA = sections[idx].getFeedforward(0);
        double scaleB = sections[idx].getFeedback(0);
        for (int i = 0; i < 3; i++) {
            double scaled = sections[idx].getFeedforward(i) / scaleA;
            sections[idx].setFeedforward(i, scaled);
            scaled = sections[idx].getFeedback(i) / scaleB;
            sections[idx].setFeedback(i, scaled);
        }
        sections[idx].setGain(scaleA / scaleB);
        return 1;
    }

    /**
     * Quantizes indexes 1 up to order to multiples of 2^-scale, e.g. scale 2 turns 0.3 into 0.25;
     * index 0 is never touched.
     */
    void scaleSection(int idx, int scale) {
        double temp;
        for (int i = 1; i <= sections[idx].order; i++) {
            temp = roundToNearest(sections[idx].feedback[i] * Math.pow(2.0, scale)) / Math.pow(2.0, scale);
            sections[idx].feedback[i] = temp;
            temp = roundToNearest(sections[idx].feedforward[i] * Math.pow(2.0, scale)) / Math.pow(2.0, scale);
            sections[idx].feedforward[i] = temp;
        }
    }

    /**
     * Bubble-sorts freqs ascending and swaps sects in step, except that values equal to 1.0 are
     * pushed to the end: {1.0, 2.0, 0.5} becomes {0.5, 2.0, 1.0}. A count below 2 leaves both
     * arrays unchanged.
     */
    public void sortSections(double[] freqs, BiquadSection[] sects, long count) {
        for (int i = 0; i < count - 1; i++) {
            for (int j = 0; j < count - 1; j++) {
                if ((freqs[j] > freqs[j + 1] || freqs[j] == 1.0) && freqs[j + 1] != 1.0) {
                    double tf = freqs[j];
                    freqs[j] = freqs[j + 1];
                    freqs[j + 1] = tf;
                    BiquadSection ts = sects[j];
                    sects[j] = sects[j + 1];
                    sects[j + 1] = ts;
                }
            }
        }
    }

    public int buildCoefficients() {
        // The overall gain starts as preGainDb converted from dB to linear, and is then multiplied
        // by each band's section gain.
        double gain = converter.fromDecibels(converter.preGainDb);
        // Gains are compared in linear form, so a 0 dB band becomes 1.0 and sorts last; the local
        // array lets bands be reordered without reordering sections itself.
        double[] gains = new double[5];
        BiquadSection[] localSections = new BiquadSection[5];

        for (int i = 0; i < converter.bandCount; i++) {
            localSections[i] = sections[i];
            gains[i] = converter.fromDecibels(converter.gains[i]);
        }

        sortSections(gains, localSections, converter.bandCount);
        short count = 0;
        double tmp;
        tmp = 0.0;
        for (int i = 0; i < converter.bandCount; i++) {
            double feedforward;
            for (int j = 2; j > 0; j--) {
                feedforward = localSections[i].getFeedforward(j);
                // Each coefficient is scaled by 2^14 and split into an integer word and a 16-bit
                // fraction word, e.g. 0.5 gives 8192 and 0, and -0.25 gives -4096, stored as
                // 61440, with fraction 0.
                tmp = Math.pow(2.0, 14.0) * feedforward;
                long higherBits = (long) Math.floor(tmp);
                long lowerBits = (long) ((tmp - higherBits) * Math.pow(2.0, 16.0));
                if (higherBits < 0L) {
                    higherBits += (long) Math.pow(2.0, 16.0);
                }
                if (debug) {
                    Log.d("FilterCoeffWrap", "count:" + count);
                }
                coefficients[count++] = (short) higherBits;
                coefficients[count++] = (short) lowerBits;
                if (debug) {
                    Log.d("FilterCoeffWrap", String.format("%d", higherBits));
                }
                if (debug) {
                    Log.d("FilterCoeffWrap", String.format("%d", lowerBits));
                }
            }
            double feedbackValue;
            for (int j = 2; j > 0; j--) {
                feedbackValue = localSections[i].getFeedback(j);
                tmp = Math.pow(2.0, 14.0) * feedbackValue;
                long higherBits = (long) Math.floor(tmp);
                long lowerBits = (long) ((tmp - higherBits) * Math.pow(2.0, 16.0));
                if (higherBits < 0L) {
                    higherBits += (long) Math.pow(2.0, 16.0);
                }
                if (debug) {
                    Log.d("FilterCoeffWrap", "count:" + count);
                }
                coefficients[count++] = (short) higherBits;
                coefficients[count++] = (short) lowerBits;
                if (debug) {
                    Log.d("FilterCoeffWrap", String.format("%d", higherBits));
                }
                if (debug) {
                    Log.d("FilterCoeffWrap", String.format("%d", lowerBits));
                }
            }
            gain *= sections[i].getGain();
        }

        // Each band beyond bandCount takes eight zero words, so the gain always lands in entries
        // 40 and 41.
        for (int i = converter.bandCount; i < 5; i++) {
            coefficients[count++] = 0;
            coefficients[count++] = 0;
            coefficients[count++] = 0;
            coefficients[count++] = 0;
            coefficients[count++] = 0;
            coefficients[count++] = 0;
            coefficients[count++] = 0;
            coefficients[count++] = 0;
        }

        // The combined gain is first rounded to a multiple of 2^-30, then split into the same
        // two-word form as the coefficients.
        tmp = roundToNearest(gain * Math.pow(2.0, 30.0)) / Math.pow(2.0, 30.0);
        double preGain = tmp;
        tmp = Math.pow(2.0, 14.0) * tmp;
        long higherBits = (long) Math.floor(tmp);
        long lowerBits = (long) ((tmp - higherBits) * Math.pow(2.0, 16.0));
        if (higherBits < 0L) {
            higherBits += (long) Math.pow(2.0, 16.0);
        }
        if (debug) {
            Log.d("FilterCoeffWrap", "count:" + count);
        }
        // While guardGainOverflow is set, a gain of 4.0 or more is sent as two -1 words instead of its
        // value.
        if (!(guardGainOverflow && preGain >= 4.0)) {
            coefficients[count++] = (short) higherBits;
            coefficients[count] = (short) lowerBits;
        } else {
            coefficients[count++] = (short) -1;
            coefficients[count] = (short) -1;
        }
        if (debug) {
            Log.d("FilterCoeffWrap", String.format("%d", higherBits));
        }
        if (debug) {
            Log.d("FilterCoeffWrap", String.format("%d", lowerBits));
        }
        return 1;
    }

    public void init() {
        sections = new BiquadSection[5];
        for (int i = 0; i < 5; i++) {
            sections[i] = new BiquadSection();
        }
        reset();
        converter = DecibelConverter.getInstance();
    }

    /**
     * Zeroes the order, gain and every coefficient of all five sections; before init, sections is
     * null and this throws NullPointerException.
     */
    public void reset() {
        for (int j = 0; j < 5; j++) {
            sections[j].setOrder(0);
            sections[j].setGain(0.0);
            sections[j].setFeedback(0, 0.0);
            sections[j].setFeedback(1, 0.0);
            sections[j].setFeedback(2, 0.0);
            sections[j].setFeedforward(0, 0.0);
            sections[j].setFeedforward(1, 0.0);
            sections[j].setFeedforward(2, 0.0);
        }
    }
}
