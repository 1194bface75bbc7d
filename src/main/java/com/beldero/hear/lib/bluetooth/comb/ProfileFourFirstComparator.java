/*
 * Comparator that sorts the value 4 ahead of all others and treats every other pair as equal, so a
 * stable sort of [1, 4, 2] gives [4, 1, 2]. Null elements throw on unboxing.
 */
package com.beldero.hear.lib.bluetooth.comb;

import java.util.Comparator;

class ProfileFourFirstComparator
        implements Comparator<Integer>
{
    final BluetoothController session;


    ProfileFourFirstComparator(BluetoothController session)
    {
        this.session = session;
    }


    @Override
    public int compare(Integer o1, Integer o2)
    {
        if (o1 == 4 && o2 != 4)
        {
            return -1;
        }
        if (o2 == 4 && o1 != 4)
        {
            return 1;
        }
        return 0;
    }
}
