/*
 * Adapter that hands each bundle from a BundleCallback result to the controller's onAuthRequest,
 * adding no logic of its own.
 */
package com.beldero.hear.lib.bluetooth.comb;

import android.os.Bundle;

import app.callback.BundleCallback;

class AuthBundleListener
        implements BundleCallback
{
    final BluetoothController session;


    AuthBundleListener(BluetoothController session)
    {
        this.session = session;
    }


    @Override
    public void onResult(Bundle data)
    {
        session.onAuthRequest(data);
    }
}
