/*
 * Clamps equalizer inputs: gain to -100..20 dB and Q to 0.1..1000, with NaN giving 0.0. Frequency
 * is held to 1..3900 for narrow band or 1..22050 otherwise, at or below half of the matching
 * sample rate.
 */
package app.equalizer.raw;

final class RangeUtils {
    static double clampGainDb(double value) {
        return Double.isNaN(value) ? 0.0 : Math.max(-100.0, Math.min(20.0, value));
    }

    static int clampFrequency(double value, boolean narrowBand) {
        double maxFreq = narrowBand ? 3900.0 : 22050.0;
        return (int) Math.max(1.0, Math.min(maxFreq, value));
    }

    static int sampleRateFor(boolean narrowBand) {
        return narrowBand ? 8000 : 44100;
    }

    static double clampQ(double value) {
        return Double.isNaN(value) ? 0.0 : Math.max(0.1, Math.min(1000.0, value));
    }
}
