/*
 * Handles clicks inside the details view of one mode, using a settings bundle and the view that
 * holds the toggle buttons. Confirm closes the dialog and explain shows explanation 1. Cancel,
 * when a device is connected, writes the settings values back into the mode bundle and sends them
 * before closing. Reset asks for confirmation through ResetConfirmListener, and the mfa and
 * low-cut buttons flip both sides together and send the change.
 */
package com.beldero.hear.app.aid.func;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

class ModeDetailsClickListener implements View.OnClickListener {
  /**
   * Package-private so ResetConfirmListener and StyleButtonsOnShow can reach the activity and mode
   * through this owner.
   */
  final Activity activity;
  final int mode;
  private final Bundle settings;
  private final View anchorView;

  ModeDetailsClickListener (Activity activity, int mode, Bundle settings, View anchorView) {
    this.activity = activity;
    this.mode = mode;
    this.settings = settings;
    this.anchorView = anchorView;
  }

  @Override
  public void onClick (View view) {
    int id = view.getId();

    if (id == R.id.mode_details_confirm)
      activity.closeDialog();

    if (id == R.id.mode_details_explain)
      activity.showExplain(1);

    if (id == R.id.mode_details_cancel) {
      // When disconnected, cancel only closes the dialog and sends nothing.
      if (activity.isDeviceConnected()) {
        Bundle modeBundle = activity.getModeBundle(mode, true);
        if (modeBundle != null) {
          // Copies each value from settings back into the mode bundle, so it again matches
          // settings after toggles or the level bar changed it.
          final String[] boolKeys = {"mfaLeft", "mfaRight", "lowCutLeft", "lowCutRight"};
          for (String key : boolKeys) modeBundle.putBoolean(key, settings.getBoolean(key));
          modeBundle.putInt("nrVadLevel", settings.getInt("nrVadLevel"));
        }
        activity.sendModeSettings();
      }
      activity.closeDialog();
    }

    if (id == R.id.mode_details_reset) {
      // explainDialog is reused to hold the reset prompt, so an open dialog is dismissed before it
      // is replaced.
      if (activity.explainDialog != null) activity.explainDialog.dismiss();
      ResetConfirmListener listener = new ResetConfirmListener(this);
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage(R.string.prompt_reset_mode);
      builder.setPositiveButton(android.R.string.ok, listener);
      builder.setNegativeButton(android.R.string.cancel, listener);
      Dialog dialog = builder.create();
      dialog.setOnShowListener(new StyleButtonsOnShow(this));
      activity.explainDialog = dialog;
      activity.explainDialog.show();
    }

    if (id == R.id.mode_details_mfa) {
      // When disconnected, it returns without changing the bundle, the button or the device.
      if (!activity.isDeviceConnected()) return;
      Bundle modeBundle = activity.getModeBundle(mode, true);
      if (modeBundle != null) {
        // The new value is the negation of the left flag and is written to both sides; for
        // example, mfaLeft false and mfaRight true become both true.
        boolean value = !modeBundle.getBoolean("mfaLeft");
        final String[] keys = {"mfaLeft", "mfaRight"};
        for (String key : keys) {
          modeBundle.putBoolean(key, value);
        }
        RadioButton button = anchorView.findViewById(R.id.mode_details_mfa);
        if (button != null) button.setChecked(value);
      }
      // sendModeSettings runs even when the mode bundle is null.
      activity.sendModeSettings();
    }

    if (id == R.id.mode_details_low_cut) {
      if (!activity.isDeviceConnected()) return;
      Bundle modeBundle = activity.getModeBundle(mode, true);
      if (modeBundle != null) {
        // Same rule as mfa: lowCutLeft decides the flipped value for both sides.
        boolean value = !modeBundle.getBoolean("lowCutLeft");
        for (String key : new String[]{"lowCutLeft", "lowCutRight"})
          modeBundle.putBoolean(key, value);
        RadioButton button = anchorView.findViewById(R.id.mode_details_low_cut);
        if (button != null) button.setChecked(value);
      }
      activity.sendModeSettings();
    }
  }
}
