/*
 * Runnable that passes its bundle to the controller's dispatchCommand under code -36, the code
 * AuthFlowTask treats as a device command reply.
 */
package com.beldero.hear.lib.bluetooth.comb;

import android.os.Bundle;

class CommandTask
        implements Runnable
{
    final BluetoothController session;
    final Bundle bundle;


    CommandTask(BluetoothController session, Bundle bundle)
    {
        this.session = session;
        this.bundle = bundle;
    }


    @Override
    public void run()
    {
        this.session.dispatchCommand(-36, this.bundle);
    }
}
