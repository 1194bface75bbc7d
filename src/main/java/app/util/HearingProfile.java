/*
 * Maps one percentage value, with a male/female switch for most tables, to estimated figures: a
 * formatted limit value, an age range, per-frequency gains and a blood-pressure range. Each method
 * returns null for NaN and otherwise works on its own from fixed thresholds. The gain method fills
 * a frequency-to-gain table for the matching band and returns it as a list of bundles keyed "freq"
 * and "gain".
 */
package app.util;

import android.os.Bundle;
import android.util.SparseIntArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

public final class HearingProfile {

    /**
     * Estimates a limit value from the input percentage and gender.
     *
     * @param mafPercent A percentage value
     * @param male Gender switch
     * @return The string-formatted value with two decimals or
     *         <code>null</code> if the input is NaN
     */
    public static String getEstimatedLimit(double mafPercent, boolean male) {
        if ((Double.isNaN(mafPercent))) return null;

        // Example: 50 for a male gives 209.0 − 35.0 = 174.0, returned as "174.00". Locale.UK keeps
        // the decimal separator a dot whatever the device locale.
        double result = ((male ? 209.0 : 207.0) - (mafPercent * 0.7));

        return String.format(Locale.UK, "%.2f", result);
    }

    /**
     * @param mafPercent A percentage value
     * @return The expected age range as string-formatted {@link java.lang.Integer}
     *         value range that matches the input percentage value or
     *         <code>null</code> if the input is NaN.
     */
    public static String getAgeRange(double mafPercent) {
        if ((Double.isNaN(mafPercent))) return null;

        String range = "70-73";
        // The value is rounded half down through its decimal string, so 25.5 becomes 25 and 25.6
        // becomes 26. Any value above 65 keeps the initial "70-73".
        int percent = (new BigDecimal("" + mafPercent))
                .setScale(0, BigDecimal.ROUND_HALF_DOWN).intValue();

        if (percent <= 25)      range = "70-73";
        else if (percent <= 35) range = "71-74";
        else if (percent <= 45) range = "71-75";
        else if (percent <= 55) range = "72-76";
        else if (percent <= 65) range = "72-75";

        return range;
    }

    public static ArrayList<Bundle> getAudiogramGains(
            double mafPercent,
            boolean male,
            int[] customFilter) {
        if (Double.isNaN(mafPercent)) return null;

        // Frequencies to keep, all if null
        ArrayList<Integer> filter = null;
        // With a filter, only table frequencies listed in it are returned. Listed frequencies that
        // are absent from the table are ignored, and an empty array yields an empty list.
        if (customFilter != null) {
            filter = new ArrayList<Integer>();
            for (int freq : customFilter)
                filter.add(freq);
        }

        SparseIntArray gains = new SparseIntArray();
        // Bands are checked from the top down on the unrounded value, so 69.9 falls into the 60
        // band and everything below 20, negatives included, uses the last table.
        if (mafPercent >= 70.0) {
            gains.put(250, 20);
            gains.put(500, 21);
            gains.put(1000, 22);
            gains.put(2000, 30);
            gains.put(4000, (male) ? 50 : 40);
            gains.put(8000, (male) ? 59 : 52);
            gains.put(12500, 92);

        } else if (mafPercent >= 60) {
            gains.put(250, (male) ? 16 : 15);
            gains.put(500, (male) ? 17 : 15);
            gains.put(1000, 17);
            gains.put(2000, (male) ? 21 : 20);
            gains.put(4000, (male) ? 33 : 25);
            gains.put(8000, (male) ? 49 : 30);
            gains.put(12500, (male) ? 83 : 73);

        } else if (mafPercent >= 50) {
            gains.put(250, (male) ? 13 : 14);
            gains.put(500, (male) ? 11 : 12);
            gains.put(1000, (male) ? 12 : 11);
            gains.put(2000, (male) ? 14 : 13);
            gains.put(4000, (male) ? 27 : 22);
            gains.put(8000, (male) ? 33 : 21);
            gains.put(12500, (male) ? 50 : 63);

        } else if (mafPercent >= 40) {
            gains.put(250, 12);
            gains.put(500, 10);
            gains.put(1000, 10);
            gains.put(2000, (male) ? 10 : 11);
            gains.put(4000, (male) ? 19 : 14);
            gains.put(8000, (male) ? 21 : 18);
            gains.put(12500, (male) ? 42 : 39);

        } else if (mafPercent >= 30) {
            gains.put(250, (male) ? 9 : 11);
            gains.put(500, 8);
            gains.put(1000, (male) ? 8 : 7);
            gains.put(2000, 7);
            gains.put(4000, (male) ? 11 : 7);
            gains.put(8000, (male) ? 13 : 8);
            gains.put(12500, (male) ? 32 : 22);

        } else if (mafPercent >= 20) {
            gains.put(250, 9);
            gains.put(500, (male) ? 8 : 7);
            gains.put(1000, (male) ? 8 : 6);
            gains.put(2000, 5);
            gains.put(4000, (male) ? 8 : 6);
            gains.put(8000, (male) ? 8 : 7);
            gains.put(12500, (male) ? 19 : 10);

        } else {
            gains.put(250, (male) ? 9 : 11);
            gains.put(500, (male) ? 9 : 10);
            gains.put(1000, 8);
            gains.put(2000, (male) ? 6 : 8);
            gains.put(4000, (male) ? 7 : 8);
            gains.put(8000, (male) ? 7 : 9);
            gains.put(12500, (male) ? 27 : 20);
        }

        // 64Hz and 12kHz take the values of 250Hz and 12.5kHz
        gains.put(64, gains.get(250));
        gains.put(12000, gains.get(12500));

        // As list of bundles
        ArrayList<Bundle> gainValues = new ArrayList<Bundle>();
        // SparseIntArray keeps its keys sorted, so the list comes out in ascending frequency: 64,
        // 250, 500, 1000, 2000, 4000, 8000, 12000, 12500, nine entries without a filter. With a
        // filter of {250, 1000}, only those two are returned.
        for (int i=0; i < gains.size(); i++) {
            int freq = gains.keyAt(i);
            if (filter != null && !filter.contains(freq))
                continue;

            Bundle data = new Bundle();
            data.putInt("freq", freq);
            // The table holds whole numbers, but each gain is stored as a double under "gain".
            data.putDouble("gain", gains.get(freq));
            gainValues.add(data);
        }

        return gainValues;
    }

    public static String getBloodPressureRange(double mafPercent, boolean male) {
        if ((Double.isNaN(mafPercent))) return null;

        String BPressureRange = "";
        // Same half-down rounding as the age range: 20.5 becomes 20 and takes the first row, and
        // any value above 60 takes the last row. For example, 42 for a female gives "122/78".
        int percent = (new BigDecimal("" + mafPercent))
                .setScale(0, BigDecimal.ROUND_HALF_DOWN).intValue();

        if (percent <= 20)      BPressureRange = (male) ? "115/73" : "110/70";
        else if (percent <= 25) BPressureRange = (male) ? "115/73" : "110/71";
        else if (percent <= 30) BPressureRange = (male) ? "115/75" : "112/73";
        else if (percent <= 35) BPressureRange = (male) ? "117/76" : "114/74";
        else if (percent <= 40) BPressureRange = (male) ? "120/80" : "116/77";
        else if (percent <= 45) BPressureRange = (male) ? "124/81" : "122/78";
        else if (percent <= 50) BPressureRange = (male) ? "128/82" : "128/79";
        else if (percent <= 55) BPressureRange = (male) ? "134/84" : "134/80";
        else if (percent <= 60) BPressureRange = (male) ? "137/84" : "139/82";
        else BPressureRange = (male) ? "148/86" : "145/83";

        return BPressureRange;
    }
}
