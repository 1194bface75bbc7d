/*
 * Poll listener for probe events. Code 2 forwards args to the controller's listener as -29, and
 * code 1 writes args out through handleCommand(-24) and logs whether that call returned true.
 * Other codes are ignored.
 */
package com.beldero.hear.lib.bluetooth.comb;

import android.os.Bundle;

import app.callback.PollCallback;

class ProbeCallback
        implements PollCallback
{
    final BluetoothController session;


    ProbeCallback(BluetoothController session)
    {
        this.session = session;
    }


    @Override
    public void onPoll(Object source, int code, Bundle args, Object extra)
    {
        if( code == 2 )
        {
            session.notifyListener( -29 , args );
        }

        if (code == 1)
        {
            String detail = "transmit probe-CMD=";
            boolean written = session.handleCommand(-24, args);
            session.log(detail + written);
        }
    }
}
