package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * STAND-IN part (see HearingAidStandIn): Robolectric's device shadow, except that the stand-in aid
 * gives each RFCOMM socket for its own UUIDs a link of its own and refuses the UUIDs it does not
 * serve.
 */
@Implements(BluetoothDevice.class)
public class ShadowStandInDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice self;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        HearingAidStandIn aid = HearingAidStandIn.current();
        if (aid == null || !aid.serves(self)) return super.createRfcommSocketToServiceRecord(uuid);
        return aid.openSocket(uuid);
    }
}
