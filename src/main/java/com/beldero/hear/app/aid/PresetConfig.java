/*
 * Static preset tables plus one piece of process-wide mutable state, presetLevel, which starts at
 * 2. applyNrPreset writes per-mode keys into a bundle the caller supplies. getBandFrequencies maps
 * an index to a new frequency array. getUuid returns a string picked by a constant.
 */
package com.beldero.hear.app.aid;

import android.os.Bundle;

import androidx.annotation.Nullable;

public final class PresetConfig {

    private static int presetLevel;
    static {
        presetLevel = 2;
    }

    public static int getPresetLevel() {
        return presetLevel;
    }

    @Nullable
    public static Bundle checkBundle(@Nullable final Bundle b) {
        // Returns b as given; null stays null.
        return b != null ? b : null;
    }

    /**
     * 按 mode 设定降噪相关参数
     * @return mode 非负且 modeBundle 不为 null 时返回 true。
     */
    public static boolean applyNrPreset(final int mode, @Nullable final Bundle modeBundle) {

        // Modes above 3 pass both checks but match no case, so nothing is written and true is
        // still returned.
        if (mode < 0) {
            return false;
        }

        if (modeBundle == null) {
            return false;
        }

        // Every handled mode writes the same five keys; only nrVadLevel and the two mfa flags
        // vary, for example mode 2 writes 5 with mfa on, and lowCut is off in all four modes.
        switch (mode) {
            case 0: {
                modeBundle.putInt("nrVadLevel", 2);
                modeBundle.putBoolean("mfaLeft", false);
                modeBundle.putBoolean("mfaRight", false);

                modeBundle.putBoolean("lowCutLeft", false);
                modeBundle.putBoolean("lowCutRight", false);
            } break;

            case 1: {
                modeBundle.putInt("nrVadLevel", 4);
                modeBundle.putBoolean("mfaLeft", false);
                modeBundle.putBoolean("mfaRight", false);

                modeBundle.putBoolean("lowCutLeft", false);
                modeBundle.putBoolean("lowCutRight", false);
            } break;

            case 2: {
                modeBundle.putInt("nrVadLevel", 5);
                modeBundle.putBoolean("mfaLeft", true);
                modeBundle.putBoolean("mfaRight", true);

                modeBundle.putBoolean("lowCutLeft", false);
                modeBundle.putBoolean("lowCutRight", false);
            } break;

            case 3: {
                modeBundle.putInt("nrVadLevel", 7);
                modeBundle.putBoolean("mfaLeft", true);
                modeBundle.putBoolean("mfaRight", true);

                modeBundle.putBoolean("lowCutLeft", false);
                modeBundle.putBoolean("lowCutRight", false);
            } break;

        }

        return true;
    }

    public static int[] getBandFrequencies(final int i) {
        // Each call builds a new array, so callers may change the result; any index other than 1
        // to 4 falls back to the five-band set of case 0.
        switch (i) {
            case 4: {
                return new int[] {250, 500, 1000, 2000, 4000};
            }

            case 3: {
                return new int[] {250, 1000, 2000, 4000, 8000};
            }

            case 2: {
                return new int[] {125, 250, 500, 1000, 2000, 4000, 8000};
            }

            case 1: {
                return new int[] {250, 1000, 2000, 4000, 6000};
            }

            case 0:
            default: {
                return new int[] {250, 500, 1000, 2000, 4000};
            }
        }
    }

    public static String getUuid() {
        // i is fixed at 8, so the switch always takes the 1, 5, 6, 7, 8 group and the null default
        // is never returned.
        final int i = 8;

        String uuid = null;

        switch (i) {
            case 3: {
                uuid = "74b2544b-4958-4572-aae6-2fd86fb7dc9c";
            } break;

            case 4: {
                uuid = "fb8d824c-ffc7-4127-8ded-cd3f8e5eb26c";
            } break;

            case 1:
            case 5:
            case 6:
            case 7:
            case 8: {
                uuid = "741aa079-b3c2-44ec-9b7c-54c24261e575";
            } break;

            case 2: {
                uuid = "277c50c6-626b-441a-a188-173d3e6fa7e0";
            } break;

            default: {
            } break;
        }

        return uuid;

    }

    public static boolean isPresetEight(final int i) {
        return 8 == i;
    }

    public static void setPresetLevel(final int level) {
        // No range check; every later getPresetLevel call in the process sees the new value.
        presetLevel = level;
    }

}
