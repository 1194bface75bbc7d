package com.beldero.hear.lib.bluetooth.comb;

import java.util.Comparator;
import java.util.UUID;

class UuidOrderComparator
        implements Comparator<UUID>
{
    final BluetoothController session;


    UuidOrderComparator(BluetoothController session)
    {
        this.session = session;
    }


    /**
     * The 153x UUID sorts first, the 152x UUID next, and all others tie. Only o1 is checked for
     * the 153x UUID.
     */
    @Override
    public int compare(UUID o1, UUID o2)
    {
        if (BluetoothController.lorvevelUuid153x.equals(o1))
        {
            return -1;
        }
        else
        {
            if (BluetoothController.lorvevelUuid152x.equals(o1))
            {
                return BluetoothController.lorvevelUuid153x.equals(o2) ? 1 : -1;
            }
            else
            {
                return 0;
            }
        }
    }
}
