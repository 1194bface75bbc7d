/*
 * Hands every broadcast it receives to the owner's onBroadcast, which checks the action and the
 * closed state itself.
 */
package bluetooth.transport.a2dp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StateReceiver extends BroadcastReceiver {
    StateReceiver(A2dpTransport t) {
        owner = t;
    }

    final A2dpTransport owner;
    @Override
    public void onReceive(Context context, Intent intent) {
        owner.onBroadcast(intent);
    }
}
