/*
 * Adapter that passes every handler Message it receives to the controller's onHandlerMessage
 * unchanged.
 */
package com.beldero.hear.lib.bluetooth.comb;

import android.os.Message;

import app.callback.MessageCallback;

class MessageForwarder
        implements MessageCallback
{
    final BluetoothController session;


    MessageForwarder(BluetoothController session)
    {
        this.session = session;
    }


    @Override
    public void onMessage(Message message)
    {
        session.onHandlerMessage(message);
    }
}
