/*
 * Poll listener that passes each poll's code and bundle straight to the controller's
 * dispatchCommand, dropping the source and extra arguments.
 */
package com.beldero.hear.lib.bluetooth.comb;

import android.os.Bundle;

import app.callback.PollCallback;

class ResultForwarder
        implements PollCallback
{
    final BluetoothController session;


    ResultForwarder(BluetoothController session)
    {
        this.session = session;
    }


    @Override
    public void onPoll(Object source, int code, Bundle args, Object extra)
    {
        this.session.dispatchCommand(code, args);
    }
}
