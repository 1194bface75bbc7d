/*
 * Parses numbers and comma-separated number lists from strings, putting a fallback in place of any
 * empty or malformed entry instead of throwing.
 */
package app.util;

import android.text.TextUtils;

public final class ParseUtil {

    public static double parseDoubleOr(String value, double fallback) {
        if (TextUtils.isEmpty(value)) return fallback;

        double result = fallback;
        try {
            // A malformed value such as "abc" is logged and the fallback is returned.
            result = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static int parseIntOr(String value, int fallback) {
        if (TextUtils.isEmpty(value)) return fallback;

        int result = fallback;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return result;
    }

    public final static double[] parseDoubleArray(String str, double fallback) {
        if (null == str) return null;

        str = str.trim();
        // Trailing empty pieces are dropped by split, so "1,2," gives two values. An empty string
        // still gives one piece and so one fallback.
        String[] doubleString = str.split(",");

        double[] result = new double[doubleString.length];
        for (int i = 0; i < result.length; i++)
            result[i] = ParseUtil.parseDoubleOr(doubleString[i], fallback);

        return result;
    }


    public final static int[] parseIntArray(String str, int fallback) {
        if (null == str) return null;

        str = str.trim();
        // Pieces are not trimmed, and Integer.parseInt rejects surrounding spaces, so "1, 2" gives
        // [1, fallback]. Double.parseDouble ignores the spaces, so the double version reads both
        // values.
        String[] intString = str.split(",");

        int[] result = new int[intString.length];
        for (int i = 0; i < result.length; i++)
            result[i] = ParseUtil.parseIntOr(intString[i], fallback);

        return result;
    }
}
