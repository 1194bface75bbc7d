/*
 * Keeps the owner's a2dp field set to the A2DP proxy while that service is connected, and null
 * after it disconnects; other profiles are ignored.
 */
package bluetooth.transport.a2dp;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;

class ProfileListener implements BluetoothProfile.ServiceListener {
    ProfileListener(A2dpTransport t) {
        owner = t;
    }

    final A2dpTransport owner;

    @Override
    public void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.A2DP) {
            owner.a2dp = null;
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (profile == BluetoothProfile.A2DP) {
            owner.a2dp = (BluetoothA2dp) proxy;
        }
    }
}
