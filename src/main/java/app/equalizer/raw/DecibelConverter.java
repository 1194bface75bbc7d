/*
 * Shared singleton that holds the settings FilterDesigner reads (pre-gain, band gains, band count)
 * and converts between amplitude ratio and decibels, keeping each last result. 0 dB maps to 1.0, a
 * ratio of 2.0 to about 6.02 dB, and a ratio of 0 to negative infinity.
 */
package app.equalizer.raw;

final class DecibelConverter {
    private static DecibelConverter instance;

    public double sampleRate;
    public double preGainDb;
    public int mode;
    public double lastDb;
    public double lastLinear;

    protected int bandCount;
    public double[] frequencies = new double[5];
    public double[] gains = new double[5];
    public double[] qualities = new double[5];

    private DecibelConverter() {
    }

    public static DecibelConverter getInstance() {
        if (instance == null) {
            instance = new DecibelConverter();
        }
        return instance;
    }

    public double toDecibels(double linear) {
        lastDb = 20.0 * Math.log10(linear);
        return lastDb;
    }

    public double fromDecibels(double db) {
        lastLinear = Math.pow(10.0, db / 20.0);
        return lastLinear;
    }
}
