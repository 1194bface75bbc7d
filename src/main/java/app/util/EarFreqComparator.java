/*
 * Orders Bundles by their "ear" and "freq" ints: entries whose ear is 2 sort after all others, and
 * ties fall back to ascending freq. A null on either side compares as equal.
 */
package app.util;

import android.os.Build;
import android.os.Bundle;

import java.util.Comparator;

final class EarFreqComparator implements Comparator<Bundle> {

    @Override
    public int compare(Bundle e1, Bundle e2) {

        int result = 0;

        if (e1 == null || e2 == null)
            return result;

        int ear1 = e1.getInt("ear");

        int ear2 = e2.getInt("ear");

        if (ear1 == 2 && ear2 != 2)
            return 1;

        if (ear2 == 2 && ear1 != 2)
            return -1;

        int freq1 = e1.getInt("freq");

        int freq2 = e2.getInt("freq");

        // Both branches order freq ascending; Integer.compare is only available from API 19.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            if (freq1 != freq2)
                result = freq1 > freq2 ? 1 : -1;

        } else {

            result = Integer.compare(freq1, freq2);

        }

        return result;

    }

}
