package com.beldero.hear.lib.bluetooth.comb;

import android.os.Bundle;

import app.callback.PollCallback;

class ServiceCallbackDispatcher
        implements PollCallback
{
    final Service service;


    ServiceCallbackDispatcher(Service service)
    {
        this.service = service;
    }


    /**
     * Fans each poll out to the registered callbacks in registration order. It does nothing after
     * destroy.
     */
    @Override
    public void onPoll(Object source, int code, Bundle args, Object extra)
    {
        if (this.service.destroyed)
        {
            return;
        }

        if (this.service.callbacks == null)
        {
            return;
        }

        // This iterates the live list, so adding or removing a callback from inside onPoll throws
        // ConcurrentModificationException.
        for (PollCallback cb : this.service.callbacks)
        {
            if (cb != null)
            {
                cb.onPoll(source, code, args, extra);
            }
        }
    }
}
