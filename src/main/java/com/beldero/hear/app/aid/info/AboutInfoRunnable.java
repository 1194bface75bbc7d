/*
 * Fills the About screen's firmware and product-number views from a device info bundle when
 * AboutActivity.showInfo queues it on the UI thread. It does nothing once the activity is
 * destroyed. A null bundle or a missing key sets the matching view to an empty string.
 */
package com.beldero.hear.app.aid.info;

import android.os.Bundle;
import android.widget.TextView;

import com.beldero.hear.app.aid.ResourceIds;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;

final class AboutInfoRunnable implements Runnable {
    final Bundle bundle;
    final AboutActivity activity;

    AboutInfoRunnable(AboutActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }

    public final void updateVersionViews() {
        if (AboutActivity.hasBeenDestroyed(activity)) return;

        // Integer.MIN_VALUE marks a missing key, and either part missing blanks the firmware line.
        // Example: fwMajor 2 and fwMinor 7 give "1.2.7".
        final int major = bundle != null ? bundle.getInt("fwMajor", Integer.MIN_VALUE) : Integer.MIN_VALUE;
        final int minor = bundle != null ? bundle.getInt("fwMinor", Integer.MIN_VALUE) : Integer.MIN_VALUE;
        final TextView fw = (TextView) activity.cmdToKey(ResourceIds.about_fw_ver);
        final String out;
        out = major==Integer.MIN_VALUE || minor==Integer.MIN_VALUE ?
                "" :
                activity.getString(R.string.about_fw_version, "1." + major + "." + minor);
        fw.setText(out);


        final int prodNum = bundle!=null ? bundle.getInt("prodNum", Integer.MIN_VALUE) : Integer.MIN_VALUE;
        final TextView pd = (TextView) activity.cmdToKey(ResourceIds.about_prod);
        String prod = "";
        if(Integer.MIN_VALUE != prodNum) {
            // The bits above the low byte and the low byte are printed in hex, each padded to at
            // least two digits. Example: prodNum 0x0A05 gives "0a" and "05", so the text is built
            // from "0a05".
            final String h = Integer.toString(prodNum>>8, 16);
            final String l = Integer.toString(0xFF&prodNum, 16);
            prod = activity.getString(R.string.about_product_number, padStart(h, 2, '0')+padStart(l, 2, '0'));
        }
        pd.setText(prod);
    }

    // Left-pads s with pad until it is at least length characters long.
    private static String padStart(String s, int length, char pad) {
        final StringBuilder sb = new StringBuilder();
        for (int n = s.length(); n < length; n++) {
            sb.append(pad);
        }
        return sb.append(s).toString();
    }

    @Override
    public void run() {
        updateVersionViews();
    }
}
