/*
 * Converts between decibels and linear amplitude around a reference of a / 10^(b/20), so
 * dbToAmplitude gives a·10^((dB−b)/20) and amplitudeToDb inverts it.
 */
package app.util;

public final class DecibelUtil {

    private static double divideByDbRatio(double a, double b) {
        return Math.pow(10, ((Math.log10(a)) - (b / 20)));
    }

    public static double dbToAmplitude(double dB, double a, double b) {
        return Math.pow(10, ((dB / 20) + (Math.log10(divideByDbRatio(a, b)))));
    }

    public static double amplitudeToDb(double g, double a, double b) {
        return 20 * (Math.log10(g / (divideByDbRatio(a, b))));
    }
}
