/*
 * Runnable that refreshes the option radio buttons and the device-state label from the connection
 * state reported by MainActivity.checkLinked. Once the activity reports it is destroyed, a run
 * changes nothing. Views are fetched through the activity's cmdToKey and cast, so each mapped id
 * must resolve to a RadioButton or TextView. The whole refresh is computed from a single linked
 * reading, so options, text and icon all agree.
 */
package com.beldero.hear.app.aid;

import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

final class DeviceStateRunnable implements Runnable {
    final MainActivity activity;

    DeviceStateRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        refreshDeviceState();
    }

    // 根据连接状态刷新选项和设备状态
    public final void refreshDeviceState() {
        boolean linked;
        int sign;
        if (MainActivity.isDestroyed(this.activity)) {
            return;
        }
        linked = MainActivity.checkLinked(this.activity);

        {
            // When linked, func is checked, pair is cleared, and test is checked only while the
            // activity does not report itself as tested. When unlinked, func and test are cleared
            // and pair follows isMigrated.
            if (linked) {
                ((RadioButton) this.activity.cmdToKey(ResourceIds.option_func)).setChecked(linked);
                ((RadioButton) this.activity.cmdToKey(ResourceIds.option_pair)).setChecked(false);
                ((RadioButton) this.activity.cmdToKey(ResourceIds.option_test)).setChecked(!MainActivity.isTested(this.activity));
            } else {
                ((RadioButton) this.activity.cmdToKey(ResourceIds.option_func)).setChecked(false);
                ((RadioButton) this.activity.cmdToKey(ResourceIds.option_pair)).setChecked(MainActivity.isMigrated(this.activity));
                ((RadioButton) this.activity.cmdToKey(ResourceIds.option_test)).setChecked(false);
            }
        }
        {
            int textId;
            // Text and icon both follow linked, so connected and disconnected visuals never mix.
            if (linked) {
                textId = com.beldero.hear.app.odm.mocrox.apolloha01.R.string.main_device_connected;
            } else {
                textId = com.beldero.hear.app.odm.mocrox.apolloha01.R.string.main_device_disconnected;
            }

            if (linked) {
                sign = com.beldero.hear.app.odm.mocrox.apolloha01.R.drawable.ic_device_connected_sign;
            } else {
                sign = com.beldero.hear.app.odm.mocrox.apolloha01.R.drawable.ic_device_disconnected_sign;
            }

            ((TextView) this.activity.cmdToKey(ResourceIds.device_state)).setText(textId);


            ((TextView) this.activity.cmdToKey(ResourceIds.device_state))
                    .setCompoundDrawablesWithIntrinsicBounds(
                            ContextCompat.getDrawable(this.activity.getApplicationContext(), sign),
                            null,
                            null,
                            null
                    );
        }
    }
}
