package com.beldero.hear.lib.bluetooth.comb;

import java.util.Comparator;

class HeadsetFirstComparator
        implements Comparator<Integer>
{
    final BluetoothController session;


    HeadsetFirstComparator(BluetoothController session)
    {
        this.session = session;
    }


    /**
     * Sorts 1 before everything else, leaving the rest as equals. A null element throws when
     * unboxed.
     */
    @Override
    public int compare(Integer o1, Integer o2)
    {
        if (o1 == 1 && o2 != 1)
        {
            return -1;
        }
        if (o2 == 1 && o1 != 1)
        {
            return 1;
        }
        return 0;
    }
}
