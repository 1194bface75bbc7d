/*
 * Keeps the controller's cached Bluetooth profile proxies in step with the system's profile
 * service binding. On connect it stores the typed proxy and signals onProfileChange. On disconnect
 * it clears the proxy and feeds a built disconnection intent into onProfileIntent, the same
 * handler BluetoothStateReceiver calls for real connection broadcasts, so both paths share one
 * disconnect handling.
 */
package com.beldero.hear.lib.bluetooth.comb;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Parcelable;

class ProfileServiceListener
        implements BluetoothProfile.ServiceListener
{
    final BluetoothController session;


    ProfileServiceListener(BluetoothController session)
    {
        this.session = session;
    }


    /**
     * Caches the proxy for HEADSET and A2DP. onProfileChange still runs for every profile.
     */
    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy)
    {
        session.log("onServiceConnected: profile=".concat(String.valueOf(profile)));

        if (BluetoothProfile.HEADSET == profile)
        {
            // The cast holds because the system hands a BluetoothHeadset proxy for the HEADSET
            // profile, and likewise a BluetoothA2dp proxy for A2DP below.
            session.headsetProfile = (BluetoothHeadset) proxy;
        }

        if (BluetoothProfile.A2DP == profile)
        {
            session.a2dpProfile = (BluetoothA2dp) proxy;
        }

        session.onProfileChange(profile, true);
    }


    @Override
    public void onServiceDisconnected(int profile)
    {
        session.log("onServiceDisconnected: profile=".concat(String.valueOf(profile)));

        // The proxy is cleared before onProfileIntent runs, so that handler already sees it as
        // gone.
        if (profile == BluetoothProfile.A2DP)
        {
            session.a2dpProfile = null;
        }

        if (profile == BluetoothProfile.HEADSET)
        {
            session.headsetProfile = null;
        }

        // Reports the lost profile as a disconnection without a device
        Intent intent = new Intent()
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothAdapter.STATE_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, (Parcelable) null);
        // onProfileIntent must accept a null EXTRA_DEVICE here.
        session.onProfileIntent(profile, intent);
    }
}
