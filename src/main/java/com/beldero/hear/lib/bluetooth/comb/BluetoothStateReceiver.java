/*
 * Broadcast receiver that routes Bluetooth system broadcasts into the controller. Adapter state
 * changes go to onAdapterIntent, A2DP and headset connection changes both go to onProfileIntent
 * tagged with their profile id, and vendor-specific headset events go to onHeadsetVendorEvent.
 * Each branch logs the event first.
 */
package com.beldero.hear.lib.bluetooth.comb;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothStateReceiver
        extends BroadcastReceiver
{
    final BluetoothController session;


    BluetoothStateReceiver(BluetoothController session)
    {
        super();

        this.session = session;
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts arriving after the controller is recycled are dropped.
        if (session.recycled)
        {
            return;
        }

        // The action strings all differ, so at most one branch handles a given intent, and unknown
        // actions are ignored.
        String action = intent.getAction();

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
        {
            session.log("onReceive: Adapter state changed");
            session.onAdapterIntent(intent);
        }

        if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action))
        {
            session.log("onReceive: A2dp connection state changed");
            session.onProfileIntent(BluetoothProfile.A2DP, intent);
        }

        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action))
        {
            session.log("onReceive: Headset connection state changed");
            session.onProfileIntent(BluetoothProfile.HEADSET, intent);
        }

        if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action))
        {
            session.log("onReceive: Vendor specific headset event");
            session.onHeadsetVendorEvent(intent);
        }
    }
}
