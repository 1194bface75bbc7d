/*
 * Comparing with < and > keeps the sign right even for Integer.MIN_VALUE against
 * Integer.MAX_VALUE, where subtracting would overflow; a null spec throws NullPointerException.
 */
package app.equalizer.raw;

import app.audio.AudioParamsSpec;

import java.util.Comparator;

/**
 * Orders specs by ascending getNumber(); equal numbers compare as 0.
 */
final class SectionOrderComparator implements Comparator<AudioParamsSpec> {
    @Override
    public int compare(AudioParamsSpec lhs, AudioParamsSpec rhs) {
        int leftValue = lhs.getNumber();
        int rightValue = rhs.getNumber();
        if (leftValue < rightValue) {
            return -1;
        }
        return leftValue > rightValue ? 1 : 0;
    }
}
