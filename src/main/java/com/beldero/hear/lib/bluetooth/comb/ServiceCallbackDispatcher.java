/*
 * Fan-out listener that the service installs as the controller's listener, relaying every poll in
 * list order to each callback registered on the service. Once the service is destroyed it stops
 * relaying.
 */
package com.beldero.hear.lib.bluetooth.comb;

import android.os.Bundle;

import app.callback.PollCallback;

import java.util.List;

class ServiceCallbackDispatcher
        implements PollCallback
{
    final Service service;


    ServiceCallbackDispatcher(Service service)
    {
        this.service = service;
    }


    @Override
    public void onPoll(Object source, int code, Bundle args, Object extra)
    {
        if (this.service.destroyed)
        {
            return;
        }

        // Read once, as onDestroy drops the list; it is safe to loop over while callbacks change.
        List<PollCallback> callbacks = this.service.callbacks;
        if (callbacks == null)
        {
            return;
        }

        for (PollCallback cb : callbacks)
        {
            // Null entries are skipped instead of failing the loop.
            if (cb != null)
            {
                cb.onPoll(source, code, args, extra);
            }
        }
    }
}
