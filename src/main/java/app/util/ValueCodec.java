/*
 * Static helpers that clamp, offset and pack numbers into fixed ranges. Several methods run one
 * mapping both ways: doubleToFixed packs 3.25 as 0x0340, and bytesToDouble reads bytes 0x03, 0x40
 * back as 3.25. clampThreeBits and its two variants have identical bodies.
 */
package app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class ValueCodec {

    /**
     * With forDecode, the value is clamped to -16..15 and then multiplied by 256, so 20 gives
     * 3840. Otherwise it is divided by 256, truncating toward zero, and then clamped: 3840 gives
     * 15 and -600 gives -2.
     */
    public static int clampOffset(int value, boolean forDecode) {
        return forDecode ? Math.max(-16, Math.min(15, value)) * 256 : Math.max(-16, Math.min(15, value / 256));
    }

    /**
     * The first byte is the signed integer part, and the second adds its signed value over 256. A
     * negative index, a null array or fewer than two bytes return 0.0.
     */
    public static double bytesToDouble(byte[] bytes, int startIndex) {
        if (startIndex < 0) {
            return 0.0d;
        }
        if (bytes == null) {
            return 0.0d;
        }
        if (bytes.length < startIndex + 2) {
            return 0.0d;
        }
        byte higherBit = bytes[startIndex];
        byte lowerBit = bytes[startIndex + 1];
        double doubleValue = higherBit + (lowerBit / 256.0d);
        return Math.max(0.0d, Math.min(127.0d, doubleValue));
    }

    /**
     * Truncates to three decimals, then packs the integer part into the high byte and the fraction
     * times 256 into the low byte. So 3.999 gives 0x03FF.
     */
    public static int doubleToFixed(double inputDouble) {
        double doubleValue = Math.max(0.0d, Math.min(127.0d, inputDouble));
        BigDecimal bigDecimal = new BigDecimal("" + doubleValue);
        BigDecimal scaledBigDecimal = bigDecimal.setScale(3, RoundingMode.DOWN);
        int higherBit = scaledBigDecimal.intValue();

        BigDecimal lowerBit = scaledBigDecimal.subtract(new BigDecimal(higherBit))
                .multiply(new BigDecimal(256));

        return (higherBit << 8) | lowerBit.intValue();
    }

    /**
     * Modes 1 and 3 clamp to 0..7 and mode 2 to 0..3; any other mode returns 0.
     */
    public static int clampByMode(int value, int mode) {
        int clamped;
        if (mode == 1) {
            clamped = Math.min(7, value);
        } else if (mode == 2) {
            clamped = Math.min(3, value);
        } else if (mode != 3) {
            return 0;
        } else {
            clamped = Math.min(7, value);
        }
        return Math.max(0, clamped);
    }

    /**
     * Decode clamps, then shifts -16..15 onto 0..31. Encode subtracts 16 first, so 0 gives -16 and
     * 40 gives 15.
     */
    public static int clampRange(int value, boolean forDecode) {
        return forDecode ? Math.max(-16, Math.min(15, value)) + 16 : Math.max(-16, Math.min(15, value - 16));
    }

    /**
     * Scale 2 divides by 0.002 and truncates, so 10 becomes 5000; results always end up in
     * 0..65535.
     */
    public static int toUnsigned16(int value, int scale) {
        if (scale == 2) {
            value = (int) (value / 0.002d);
        }
        return Math.max(0, Math.min(65535, value));
    }

    /**
     * The boolean does not affect the result.
     */
    public static int clampThreeBits(int value, boolean dryRun) {
        return Math.max(0, Math.min(7, value));
    }

    /**
     * Multiplies by ratio/128 and rounds a fraction of 0.5 or more upward. Value 3 with ratio 64
     * gives 1.5, which becomes 2.
     */
    public static int scaleByRatio(int value, int ratio) {
        float f = value * (ratio / 128.0f);
        float truncated = (int) f;
        return (int) (f - truncated >= 0.5f ? f + 1.0f : f);
    }

    public static int clampThreeBitsCopy(int value, boolean dryRun) {
        return Math.max(0, Math.min(7, value));
    }

    public static int clampThreeBitsAlt(int value, boolean dryRun) {
        return Math.max(0, Math.min(7, value));
    }
}
