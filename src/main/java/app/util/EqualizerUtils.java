/*
 * Turns per-frequency gain readings from a Bundle into equalizer settings. computeEqSettings
 * averages the gains at 500 to 4000, then either derives band steps from the readings (ver 1, via
 * interpolateBands) or subtracts a preset curve chosen by gainToLevel and presetCurve (ver 2).
 * Both paths fill gap bands with fillMissingBands, pass the coarse list to
 * EqualizerProcessor.computeCurve for a fine list, and store a zero-based level. sortByEar orders
 * reading lists with EarFreqComparator, and dbToAmplitude is a standalone dB-to-linear helper. All
 * methods are static and share no state.
 */
package app.util;

import android.os.Bundle;
import android.util.SparseArray;

import app.audio.AudioParams;
import app.audio.AudioParamsSpec;
import app.audio.equalizer.EqualizerProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class EqualizerUtils {

    /**
     * Clamps gainDb to [0, maxDb], shifts it so maxDb maps to -makeUp dB, and converts it to a
     * linear amplitude clamped to [0, 1]. With maxDb 100, makeUp 0 and gainDb 80, the result is
     * -20 dB, giving 0.1.
     */
    public static float dbToAmplitude(double gainDb,
                                      double makeUp,
                                      double maxDb) {

        double gain = Math.max(0, Math.min(maxDb, gainDb));

        // After the clamp, gain is at most maxDb, so the shifted value is at most -makeUp dB. For
        // makeUp of 0 or more the power below already lies in (0, 1], and the upper clamp only
        // matters for a negative makeUp.
        gain = gain - maxDb - makeUp;

        float f = (float) Math.pow(10, gain / 20);

        f = Math.max(0f, Math.min(1f, f));

        return f;

    }

    /**
     * Buckets an average gain into levels 1 to 9 using fixed ascending thresholds, with one table
     * for prodNum 4609 and 4610 and another for every other value. Each bound is an exclusive
     * upper limit, so 32.7 gives level 1 in the default table but level 2 in the 4609/4610 table,
     * whose first cut is 32.5.
     */
    private static int gainToLevel(double avgGain,
                                   int prodNum) {

        int level;

        switch (prodNum) {

            case 4609:
            case 4610:

                if (avgGain < 32.5d) {
                    level = 1;
                } else if (avgGain < 41.25d) {
                    level = 2;
                } else if (avgGain < 50d) {
                    level = 3;
                } else if (avgGain < 55d) {
                    level = 4;
                } else if (avgGain < 62.5d) {
                    level = 5;
                } else if (avgGain < 68.75d) {
                    level = 6;
                } else if (avgGain < 77.5d) {
                    level = 7;
                } else if (avgGain < 88.75d) {
                    level = 8;
                } else {
                    level = 9;
                }

                break;

            default:

                if (avgGain < 33d) {
                    level = 1;
                } else if (avgGain < 41d) {
                    level = 2;
                } else if (avgGain < 49d) {
                    level = 3;
                } else if (avgGain < 56d) {
                    level = 4;
                } else if (avgGain < 64d) {
                    level = 5;
                } else if (avgGain < 72d) {
                    level = 6;
                } else if (avgGain < 79d) {
                    level = 7;
                } else if (avgGain < 87d) {
                    level = 8;
                } else {
                    level = 9;
                }

        }

        return level;

    }

    /**
     * Reads "freq" (target band frequencies), "data" (Bundles with "freq" and "gain"), "ver",
     * "factor", "prodNum", "levelCount" and "makeUp", and returns a Bundle with "level",
     * "preGain", "coarse" and "fine". Level and preGain start at 0 and stay there when input is
     * missing or no reading falls on a mark frequency. An unknown ver returns only these defaults.
     * Processor is called in both ver branches, so it must be non-null there.
     */
    public static Bundle computeEqSettings(Bundle data,
                                           EqualizerProcessor processor) {

        int[] freqs;
        ArrayList<Bundle> equalizerData;

        Bundle result = new Bundle();
        result.putInt("level", 0);
        result.putDouble("preGain", 0d);

        if (data == null)
            return result;

        freqs = data.getIntArray("freq");

        if (freqs == null || freqs.length < 1)
            return result;

        equalizerData = data.getParcelableArrayList("data");

        if (equalizerData == null || equalizerData.isEmpty())
            return result;

        int ver = data.getInt("ver", 1);
        int factor = data.getInt("factor", 30);
        int prodNum = data.getInt("prodNum", 1);
        int levelCount = data.getInt("levelCount", 0);

        // The mark frequencies are 500, 1000, 2000 and 4000; the loop stops once doubling reaches
        // 8000.
        ArrayList<Integer> gainMarks = new ArrayList<>();

        for (int i = 500; i < 4001; i *= 2) {
            gainMarks.add(i);
        }

        double sum = 0d;
        int count = 0;
        int freq;
        double gain;

        // Only gains at mark frequencies are summed. Duplicate entries for one frequency are each
        // counted, so they weigh more in the average.
        for (Bundle e : equalizerData) {

            if (e == null)
                continue;

            freq = e.getInt("freq");

            if (!gainMarks.contains(freq))
                continue;

            gain = e.getDouble("gain");
            sum += gain;
            count++;
        }

        switch (ver) {

            case 1:

                // Ver 1 derives the band steps from the readings themselves rather than from a
                // preset.
                SparseArray<Double> interpolatedEqData =
                        EqualizerUtils
                                .interpolateBands(
                                        equalizerData,
                                        freqs);

                int[] makeUps = data.getIntArray("makeUp");

                EqualizerUtils
                        .fillMissingBands(
                                interpolatedEqData,
                                makeUps);

                ArrayList<AudioParamsSpec> coarse = new ArrayList<>();

                // Each requested frequency gets one coarse entry, in freqs order. A frequency with
                // no interpolated or filled value gets gain 0.
                for (int f : freqs) {

                    double d = interpolatedEqData.get(f, 0d);

                    AudioParams p = AudioParams.create();
                    p.setFrequency(f);
                    p.setGain(BaseUtil.roundToInt(d));

                    coarse.add(p);
                }

                result.putParcelableArrayList("coarse", coarse);

                ArrayList<AudioParamsSpec> fine = processor.computeCurve(coarse);
                result.putParcelableArrayList("fine", fine);

                // Coarse and fine are already stored, so these early returns still yield a usable
                // curve, with level 0 and preGain 0.
                if (count == 0)
                    return result;

                if (levelCount < 0)
                    return result;

                // lc is the highest allowed 1-based level. The lc <= 0 guard catches the overflow
                // when levelCount is Integer.MAX_VALUE.
                int lc = levelCount + 1;

                if (lc <= 0)
                    lc = 1;

                // avgGain is the mark-frequency mean minus factor, which defaults to 30.
                double avgGain = sum / count - factor;

                int level;
                double preGain;

                switch (prodNum) {

                    // For 257, each level spans 2 units starting at 20. Example: avgGain 40 with
                    // levelCount 9 gives lc 10 and level (40 - 20) / 2 + 1 = 11, clamped to 10.
                    // PreGain is 40 - (20 + 18) = 2, which is within every cap, and the stored
                    // level is 9.
                    case 257:

                        level = (int) avgGain;
                        level = (level - 20) / 2;
                        level = level + 1;
                        level = Math.min(lc, level);
                        level = Math.max(1, level);

                        preGain = avgGain - (20 + (level - 1) * 2);
                        preGain = Math.min(15d, preGain);
                        preGain = Math.max(-16d, preGain);

                        if (level == lc)
                            preGain = Math.min(10d, preGain);

                        // This branch writes the offset under "gain" and adds "modeIndex" 1,
                        // leaving "preGain" at its default 0.
                        result.putDouble("gain", preGain);

                        level = level - 1;
                        result.putInt("level", level);
                        result.putInt("modeIndex", 1);

                        break;

                    // Other products use 5-unit levels, with the remainder becoming preGain.
                    // Example: avgGain 23.4 with lc 5 gives level 23 / 5 = 4 and preGain 3.4.
                    // AvgGain 40 gives level 8, clamped to 5, and preGain 15 is capped to 2
                    // because 5 is the top level. Integer division truncates toward zero, so
                    // negative averages reach level 1 through the max.
                    default:

                        level = (int) avgGain;
                        level = level / 5;
                        level = Math.min(lc, level);
                        level = Math.max(1, level);

                        preGain = avgGain - (level * 5);
                        preGain = Math.min(15d, preGain);
                        preGain = Math.max(-16d, preGain);

                        // When lc is 1, the level is both the lowest and the highest, but only the
                        // -5 floor applies.
                        if (level == 1)
                            preGain = Math.max(-5d, preGain);
                        else if (level == lc)
                            preGain = Math.min(2d, preGain);

                        level = level - 1;
                        result.putInt("level", level);
                        result.putDouble("preGain", preGain);

                        break;

                }

                break;

            // Ver 2 uses the unshifted mean (factor is ignored) to pick a preset curve, and
            // encodes only each reading's deviation from that curve.
            case 2:

                if (count == 0)
                    return result;

                if (levelCount < 0)
                    return result;

                int lc2 = levelCount + 1;

                if (lc2 <= 0)
                    lc2 = 1;

                // gainToLevel yields 1 to 9 and lc2 is at least 1, so level2 stays within 1 to 9.
                int level2 = gainToLevel(sum / count, prodNum);
                level2 = Math.min(lc2, level2);

                SparseArray<Double> diffMap = new SparseArray<>();

                SparseArray<Double> layout = presetCurve(level2, prodNum);

                for (Bundle e : equalizerData) {

                    if (e == null)
                        continue;

                    freq = e.getInt("freq");

                    // Readings at frequencies absent from the preset are skipped; only 250, 500,
                    // 1000, 2000, 4000 and 8000 exist there. A repeated frequency keeps its last
                    // difference.
                    double d = layout.get(freq, Double.NaN);

                    if (Double.isNaN(d))
                        continue;

                    d = e.getDouble("gain") - d;

                    diffMap.put(freq, d);

                }

                // Largest absolute deviation from the preset curve
                gain = -1.0;

                for (int i = 0; i < diffMap.size(); i++) {

                    double d = Math.abs(diffMap.valueAt(i));

                    if (d > gain)
                        gain = d;

                }

                // Computes a scale factor that brings the largest deviation to at most 10 while
                // keeping the curve's shape. A peak of 25 gives 0.4, which turns a difference of
                // 12 into 4.8 before BaseUtil.roundToInt. Peaks of 10 or less give 1. All-zero
                // deviations avoid division by zero, and an empty diffMap leaves gain at -1, which
                // also yields 1.
                if (gain == 0f) {
                    gain = 1d;
                } else {
                    gain = Math.min(10d, gain) / gain;
                }

                SparseArray<Double> diffMap2 = new SparseArray<>();

                for (int i = 0; i < diffMap.size(); i++) {
                    int k = diffMap.keyAt(i);
                    double d = diffMap.get(k, 0d);
                    diffMap2.put(k, (double) BaseUtil.roundToInt(d * gain));
                }

                // Gap bands are averaged from neighbours that are already scaled and rounded, so
                // the filled values need not be whole numbers.
                makeUps = data.getIntArray("makeUp");

                EqualizerUtils
                        .fillMissingBands(
                                diffMap2,
                                makeUps);

                coarse = new ArrayList<>();

                // Unlike ver 1, the gain is passed without another rounding step; missing
                // frequencies again default to 0.
                for (int f : freqs) {

                    double d = diffMap2.get(f, 0d);

                    AudioParams p = AudioParams.create();
                    p.setFrequency(f);
                    p.setGain(d);

                    coarse.add(p);
                }

                result.putParcelableArrayList("coarse", coarse);

                ArrayList<AudioParamsSpec> fine2 = processor.computeCurve(coarse);

                result.putParcelableArrayList("fine", fine2);

                // The level is stored 0-based, as in ver 1. Ver 2 never writes "preGain", so it
                // keeps its default.
                level2 = level2 - 1;
                result.putInt("level", level2);

                break;

        }

        return result;

    }

    /**
     * Builds the reference curve for a level at 250, 500, 1000, 2000, 4000 and 8000. For prodNum
     * 4609 and 4610 it is a per-level table rising toward high frequencies, with d giving the 8000
     * value. For any other product the curve is flat at d0. Levels outside 1 to 8 use the last
     * row.
     */
    private static SparseArray<Double> presetCurve
            (int level,
             int prodNum) {

        SparseArray<Double> result = new SparseArray<>();

        double d, d0;

        if (prodNum == 4609 || prodNum == 4610) {

            if (level == 1) {
                result.put(250, 15d);
                result.put(500, 15d);
                result.put(1000, 20d);
                result.put(2000, 25d);
                result.put(4000, 40d);
                d = 55d;
            } else if (level == 2) {
                result.put(250, 20d);
                result.put(500, 20d);
                result.put(1000, 20d);
                result.put(2000, 35d);
                result.put(4000, 55d);
                d = 60d;
            } else if (level == 3) {
                result.put(250, 25d);
                result.put(500, 30d);
                result.put(1000, 30d);
                result.put(2000, 45d);
                result.put(4000, 60d);
                d = 75d;
            } else if (level == 4) {
                result.put(250, 30d);
                result.put(500, 35d);
                result.put(1000, 40d);
                result.put(2000, 55d);
                result.put(4000, 70d);
                d = 75d;
            } else if (level == 5) {
                result.put(250, 40d);
                result.put(500, 40d);
                result.put(1000, 45d);
                result.put(2000, 60d);
                result.put(4000, 75d);
                d = 80d;
            } else if (level == 6) {
                result.put(250, 45d);
                result.put(500, 45d);
                result.put(1000, 55d);
                result.put(2000, 70d);
                result.put(4000, 80d);
                d = 80d;
            } else if (level == 7) {
                result.put(250, 50d);
                result.put(500, 55d);
                result.put(1000, 65d);
                result.put(2000, 75d);
                result.put(4000, 80d);
                d = 80d;
            } else if (level == 8) {
                result.put(250, 60d);
                result.put(500, 65d);
                result.put(1000, 75d);
                result.put(2000, 85d);
                result.put(4000, 85d);
                d = 85d;
            } else {
                result.put(250, 75d);
                result.put(500, 85d);
                result.put(1000, 90d);
                result.put(2000, 90d);
                result.put(4000, 90d);
                d = 90d;
            }

        } else {

            if (level == 1) {
                d0 = 25d;
            } else if (level == 2) {
                d0 = 33d;
            } else if (level == 3) {
                d0 = 41d;
            } else if (level == 4) {
                d0 = 49d;
            } else if (level == 5) {
                d0 = 56d;
            } else if (level == 6) {
                d0 = 64d;
            } else if (level == 7) {
                d0 = 72d;
            } else if (level == 8) {
                d0 = 79d;
            } else {
                d0 = 87d;
            }

            d = d0;

            ArrayList<Integer> keys = new ArrayList<>();

            // Covers 250 through 8000 inclusive, so the later put at 8000 just rewrites the same
            // d0.
            for (int i = 250; i < 8001; i *= 2) {
                keys.add(i);
            }

            for (int i : keys) {
                result.put(i, d0);
            }

        }

        // For 4609 and 4610, this is the only place the 8000 point is set.
        result.put(8000, d);

        return result;

    }

    /**
     * Converts raw gains into coarse steps keyed by each reading's own frequency, not by
     * frequencies, which is used only for its length. If as many readings are at least 90 as there
     * are requested frequencies, every requested frequency gets 9; if as many are at most 10,
     * every one gets 1. Otherwise the lowest gain sets a base of minGain / 10, and every other
     * reading adds one step per full 10 above it, up to 5. Example: with minGain 20, a gain of 75
     * gives 2 + 5 = 7 and a gain of 48 gives 2 + 2 = 4.
     */
    public static SparseArray<Double> interpolateBands(
                        ArrayList<Bundle> equalizerData,
                        int[] frequencies) {

        SparseArray<Double> resultArr =
                new SparseArray<>();

        if(equalizerData == null || equalizerData.isEmpty())
            return resultArr;

        if(frequencies == null)
            return resultArr;

        double minGain = Double.MAX_VALUE;

        int minFreq = 0;

        int maxDamageCount = 0;

        int noneDamageCount = 0;

        for (Bundle g : equalizerData) {
            if(g == null)
                continue;
            double gain = g.getDouble("gain");
            if(gain <= 10d)
                noneDamageCount++;

            if(gain >= 90d)
                maxDamageCount++;

            // Strict less-than keeps the first reading with the smallest gain. Every reading that
            // shares its frequency later gets only the base.
            if(gain < minGain) {
                minGain = gain;
                minFreq = g.getInt("freq");
            }
        }

        if(maxDamageCount == frequencies.length) {

            for (int freq : frequencies) {
                resultArr.put(freq, 9.0d);
            }

            return resultArr;

        }

        if(noneDamageCount == frequencies.length) {

            for (int freq : frequencies) {
                resultArr.put(freq, 1.0d);
            }

            return resultArr;

        }

        for (Bundle g : equalizerData) {

            if(g == null)
                continue;

            double gf = minGain / 10.0d;

            int freq = g.getInt("freq");

            double gain = g.getDouble("gain");

            if(freq != minFreq) {

                double gainDiv = (gain - minGain) / 10.0d;

                // The cast truncates toward zero, so 5.5 steps count as 5 and 1.9 steps as 1.
                int diff = (int)gainDiv > 5 ? 5 : (int)gainDiv;

                gf += diff;
            }

            resultArr.put(freq, gf);

        }

        return resultArr;
    }

    /**
     * Returns a new list with null entries dropped: readings whose ear is not 2 come first and
     * those with ear 2 come last, each group in ascending freq order. The input list keeps its
     * order. Null or empty input returns null rather than an empty list.
     */
    public static ArrayList<Bundle> sortByEar(ArrayList<Bundle> arrayList) {

        if (arrayList == null || arrayList.isEmpty())
            return null;

        ArrayList<Bundle> bothRowList = new ArrayList<>();
        ArrayList<Bundle> mergeRowList = new ArrayList<>();

        for (Bundle e : arrayList) {

            if (e == null)
                continue;

            int ear = e.getInt("ear");

            if (ear == 2)
                mergeRowList.add(e);
            else
                bothRowList.add(e);

        }

        Comparator<Bundle> comparator = new EarFreqComparator();

        // Within each group the ear rule never decides, so the comparator orders by freq alone.
        // Collections.sort is stable, so entries with equal freq keep their input order.
        Collections.sort(bothRowList, comparator);
        Collections.sort(mergeRowList, comparator);

        ArrayList<Bundle> result = new ArrayList<>(bothRowList);

        result.addAll(mergeRowList);

        return result;

    }
    /**
     * Reads bandErrors as consecutive triples of frequencies (lower neighbour, target, upper
     * neighbour). Each target that bands lacks gets the mean of whichever neighbours are present.
     * Example: the triple 1000, 1500, 2000, with 1000 at 3 and 2000 at 5, stores 4 at 1500.
     * Triples are processed in order, so a target filled earlier can serve as a neighbour later. A
     * length not divisible by 3 skips filling entirely.
     */
    private static void fillMissingBands(SparseArray<Double> bands, int[] bandErrors) {

        if(bands == null)
            return;

        if(bandErrors == null)
            return;

        if(bandErrors.length % 3 != 0)
            return;

        ArrayList<Double> neighborBands = new ArrayList<>();

        for (int i = 1; i < bandErrors.length; i += 3) {

            int freq = bandErrors[i];

            if(bands.indexOfKey(freq) >= 0)
                continue;

            double gf = 0.0d;

            neighborBands.clear();

            int neighborFreq = bandErrors[i-1];

            if(bands.indexOfKey(neighborFreq) >= 0)
                neighborBands.add(bands.get(neighborFreq));

            neighborFreq = bandErrors[i+1];

            if(bands.indexOfKey(neighborFreq) >= 0)
                neighborBands.add(bands.get(neighborFreq));

            for(Double gain : neighborBands)
                gf += gain;

            // With neither neighbour present this is 0.0 / 0, so NaN is stored for the target.
            gf = gf / neighborBands.size();

            bands.put(freq, gf);

        }

    }

}
