/*
 * Deep-copies the list by calling copy() on each element, keeping nulls in place; a null list
 * gives null.
 */
package app.util;

import app.audio.AudioParamsSpec;

import java.util.ArrayList;

public final class ListCopier {

    public static ArrayList<AudioParamsSpec> copyList(ArrayList<AudioParamsSpec> list) {
        if (list == null) {
            return null;
        }
        ArrayList<AudioParamsSpec> copy = new ArrayList<>();
        for (AudioParamsSpec spec : list) {
            copy.add(spec == null ? null : spec.copy());
        }
        return copy;
    }
}
