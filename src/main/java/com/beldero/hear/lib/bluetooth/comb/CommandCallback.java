/*
 * Poll listener that forwards command replies to the controller's listener under code -2.
 */
package com.beldero.hear.lib.bluetooth.comb;

import android.os.Bundle;

import app.callback.PollCallback;

class CommandCallback
        implements PollCallback
{
    final BluetoothController session;


    CommandCallback(BluetoothController session)
    {
        this.session = session;
    }


    @Override
    public void onPoll(Object source, int code, Bundle args, Object extra)
    {
        // Drops every event after recycle, as well as null or empty bundles.
        if (session.recycled || (args == null || args.isEmpty()))
        {
            return;
        }

        // A bundle without an int "cmd" is not a command reply and is not forwarded.
        if (args.getInt("cmd", Integer.MIN_VALUE) == Integer.MIN_VALUE)
        {
            return;
        }

        session.notifyListener(-2, args);
    }
}
