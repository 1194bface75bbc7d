/*
 * Comparator that sorts the value 3 ahead of all others and treats every other pair as equal, so a
 * stable sort of [1, 3, 2] gives [3, 1, 2]. Null elements throw on unboxing.
 */
package com.beldero.hear.lib.bluetooth.comb;

import java.util.Comparator;

class ProfileThreeFirstComparator
        implements Comparator<Integer>
{
    final BluetoothController session;


    ProfileThreeFirstComparator(BluetoothController session)
    {
        this.session = session;
    }


    @Override
    public int compare(Integer o1, Integer o2)
    {
        if (o1 == 3 && o2 != 3)
        {
            return -1;
        }
        if (o2 == 3 && o1 != 3)
        {
            return 1;
        }
        return 0;
    }
}
