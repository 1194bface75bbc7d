/*
 * Maps a band frequency to its allowed gain range. Both methods use the same 0.1 kHz threshold, so
 * they return a symmetric pair: 0.1 gives ±6 and 0.125 gives ±12.
 */
package app.convert;

/**
 * Gain limits in dB for a band at the given frequency in kHz: the narrow low band (up to 0.1 kHz)
 * takes ±6, the rest ±12, as the 152x filters do.
 */
public final class LevelOffsets {

    public static double lower(double frequencyKHz) {
        return frequencyKHz <= 0.1 ? -6.0 : -12.0;
    }

    public static double upper(double frequencyKHz) {
        return frequencyKHz <= 0.1 ? 6.0 : 12.0;
    }
}
