package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * STAND-IN part (see HearingAidStandIn): Robolectric's adapter shadow, except that while the
 * stand-in aid is installed its A2DP and headset proxies are handed over the way a phone does, later
 * on the main thread rather than inside getProfileProxy, and closing them leaves them in place (also
 * once the aid is uninstalled: they are the stand-in's, not Robolectric's).
 */
@Implements(BluetoothAdapter.class)
public class ShadowStandInAdapter extends ShadowBluetoothAdapter {
    private static final Set<BluetoothProfile> handedOut = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    @Implementation
    @Override
    protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        HearingAidStandIn aid = HearingAidStandIn.current();
        if (aid == null) return super.getProfileProxy(context, listener, profile);
        final BluetoothProfile proxy = aid.proxy(profile);
        if (proxy == null || listener == null) return false;
        handedOut.add(proxy);
        new Handler(Looper.getMainLooper()).post(() -> listener.onServiceConnected(profile, proxy));
        return true;
    }

    @Implementation
    @Override
    protected void closeProfileProxy(int profile, BluetoothProfile proxy) {
        HearingAidStandIn aid = HearingAidStandIn.current();
        if ((aid != null && proxy == null) || handedOut.contains(proxy)) return;
        super.closeProfileProxy(profile, proxy);
    }
}
