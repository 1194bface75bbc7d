/*
 * Static helpers for EQ bundles and intents. syncChannels copies left-ear values onto the
 * right-ear keys of a bundle in place. isDual reads a boolean intent extra with a fallback.
 */
package com.beldero.hear.app.aid;

import android.content.Intent;
import android.os.Bundle;

import app.audio.AudioParamsSpec;

import java.util.ArrayList;

public final class EqBundleUtils {

    /**
     * 此方法可以修改一些约束条件，例如双耳同步等
     *
     * @param b 会修改 b 里的 eqRight、userPreGainRight 和 levelRight。
     */
    public static void syncChannels(final Bundle b) {
        if (b == null) {
            return;
        }

        // Both lists must exist and be the same length; otherwise eqRight is left as it was. Only
        // the gain of each right-hand spec is overwritten, index by index, so its other fields
        // keep their right-side values.
        if (b.containsKey("eqLeft") && b.containsKey("eqRight")) {

            final ArrayList<AudioParamsSpec> l = b.getParcelableArrayList("eqLeft");
            final ArrayList<AudioParamsSpec> r = b.getParcelableArrayList("eqRight");

            if (l != null && r != null && l.size() == r.size()) {
                for (int i = 0, size = l.size(); i < size; ++i) {
                    r.get(i).setGain(l.get(i).getGain());
                }
            }

        }
        
        if (b.containsKey("userPreGainLeft") && b.containsKey("userPreGainRight")) {
            // 右耳 gain 同步左耳
            b.putInt(
                    "userPreGainRight",
                    b.getInt("userPreGainLeft")
            );
        }

        // Copies only when both keys exist; a bundle that has levelLeft alone does not gain a
        // levelRight.
        if (b.containsKey("levelLeft") && b.containsKey("levelRight")) {
            b.putInt("levelRight", b.getInt("levelLeft"));
        }
    }

    public static boolean isDual(final Intent intent, final boolean defaultValue) {
        // A null intent or a missing "isDual" extra both yield defaultValue.
        return intent != null ? intent.getBooleanExtra("isDual", defaultValue) : defaultValue;
    }
}
