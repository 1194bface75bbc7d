/*
 * Comparator over UUIDs that orders the controller's two known UUIDs ahead of all others, so
 * sorting [other, 152x, 153x] gives [153x, 152x, other]. Equality is tested on the constants, so a
 * null element falls into the "other" group.
 */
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
     * The 153x UUID sorts first, the 152x UUID next, and all others tie.
     */
    @Override
    public int compare(UUID o1, UUID o2)
    {
        if (BluetoothController.lorvevelUuid153x.equals(o1))
        {
            return BluetoothController.lorvevelUuid153x.equals(o2) ? 0 : -1;
        }
        else
        {
            if (BluetoothController.lorvevelUuid152x.equals(o1))
            {
                return BluetoothController.lorvevelUuid153x.equals(o2) ? 1
                        : BluetoothController.lorvevelUuid152x.equals(o2) ? 0 : -1;
            }
            else
            {
                return BluetoothController.lorvevelUuid153x.equals(o2)
                        || BluetoothController.lorvevelUuid152x.equals(o2) ? 1 : 0;
            }
        }
    }
}
