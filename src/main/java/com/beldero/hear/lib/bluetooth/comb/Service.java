/*
 * Bound Android service that exposes a Bluetooth controller through the Transport interface. Each
 * bind recycles any previous controller and creates a fresh one, whose listener is a dispatcher
 * that fans events out to the callbacks clients register here. Transport calls forward to the
 * current controller and return null or false while none exists. onDestroy marks the service
 * destroyed, empties and drops the callback list and recycles the controller, after which
 * registration calls do nothing.
 */
package com.beldero.hear.lib.bluetooth.comb;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import app.callback.PollCallback;
import sdk.base.core.app.transport.Transport;
import app.util.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Service extends android.app.Service
        implements Transport
{
    /**
     * Created in onCreate and returned from every onBind; clients reach the service through it.
     */
    private IBinder binder = null;
    private BluetoothController session = null;
    protected PollCallback callback = null;
    /**
     * Null before onCreate and after onDestroy, which the add and remove methods check.
     */
    List<PollCallback> callbacks = null;
    boolean destroyed = false;


    @Override
    public Bundle sendCommand(int command, Bundle args)
    {
        // Before the first bind and after destroy there is no controller, so callers get null.
        return session == null ? null : session.execute(command, args);
    }


    @Override
    public void removeCallback(PollCallback cb)
    {
        if (this.destroyed)
        {
            return;
        }

        if (cb == null)
        {
            return;
        }

        if (this.callbacks == null)
        {
            return;
        }

        if (!this.callbacks.isEmpty())
        {
            this.callbacks.remove(cb);
        }
    }


    @Override
    public boolean sendData(byte[] data)
    {
        return session != null && session.acceptBytes(data);
    }


    @Override
    public void addCallback(PollCallback cb)
    {
        if (this.destroyed)
        {
            return;
        }

        if (cb == null)
        {
            return;
        }

        if (this.callbacks == null)
        {
            return;
        }

        // Duplicate registrations are ignored, so each callback is notified once per event.
        if (!this.callbacks.contains(cb))
        {
            this.callbacks.add(cb);
        }
    }


    @Override
    public boolean dispatch(int command, Bundle args)
    {
        return session != null && session.handleCommand(command, args);
    }


    @Override
    public Bundle queryBundle(int code)
    {
        return session == null ? null : session.executeWithoutArgs(code);
    }


    @Override
    public boolean supports(int code)
    {
        return session != null && session.isAble(code);
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        Logger.log("BT-Service", "onBind");

        // MIN_VALUE stands for no action when the intent is null or lacks the extra.
        int action = Integer.MIN_VALUE;
        if (intent != null)
        {
            action = intent.getIntExtra("action", Integer.MIN_VALUE);
        }

        Bundle args = null;
        // Only action 23 hands the intent's extras to the new controller; any other action starts
        // it with null args.
        if (action == 23)
        {
            args = intent.getExtras();
        }

        // Each bind replaces the controller, and the old one is recycled first.
        if (session != null)
        {
            session.recycle();
        }

        session = new BluetoothController(getApplicationContext());
        // The listener set here is the dispatcher made in onCreate, which Android runs before any
        // onBind.
        session.setListener(callback);
        session.execute(4, args);

        return binder;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        Logger.log("BT-Service", "onCreate");
        this.binder = new LocalBinder();
        // Screens add and remove callbacks on the main thread while other threads dispatch.
        this.callbacks = new CopyOnWriteArrayList<>();
        this.callback = new ServiceCallbackDispatcher(this);
    }


    @Override
    public void onDestroy()
    {
        Logger.log("BT-Service", "onDestroy");

        // A second onDestroy call returns early, so cleanup runs once.
        if (this.destroyed)
        {
            return;
        }
        this.destroyed = true;

        if (this.callbacks != null)
        {
            this.callbacks.clear();
        }

        if (session != null)
        {
            session.recycle();
        }

        callback = null;
        binder = null;
        callbacks = null;
        session = null;

        super.onDestroy();
    }


    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
        Logger.log("BT-Service", "onRebind");
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        Logger.log("BT-Service", "onUnbind");
        return super.onUnbind(intent);
    }


    /**
     * Binder for callers in the same process; getService returns this service typed as Transport,
     * so callers need only that interface.
     */
    public final class LocalBinder
            extends Binder
    {
        public Transport getService()
        {
            return Service.this;
        }
    }
}
