package standin;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;

/**
 * STAND-IN part (see HearingAidStandIn): Robolectric's A2DP shadow, plus the playing state, which
 * is true for the stand-in aid while it is installed (the phone streams to it).
 */
@Implements(BluetoothA2dp.class)
public class ShadowStandInA2dp extends ShadowBluetoothA2dp {

    @Implementation
    protected boolean isA2dpPlaying(BluetoothDevice device) {
        HearingAidStandIn aid = HearingAidStandIn.current();
        return aid != null && aid.isA2dpPlaying(device);
    }
}
