/*
 * Click handler for the meter screen's confirm button: it packs the fragment's latest decibel
 * reading into a Bundle made by createArgs(-1) and passes it to the fragment's onBundleReceived.
 */
package com.beldero.hear.app.aid.test;

import android.os.Bundle;
import android.view.View;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

class MeterConfirmListener implements View.OnClickListener {

    // ======================================================================================================
    // ----------------------------------------------- CONST ------------------------------------------------
    // ======================================================================================================
    // ----------------------------------------------- FIELDS -----------------------------------------------
    /**
     * 麦克风分贝测量fragment
     */
    final MeterFragment fragment;

    // ===================================================================================================================================
    // ============================================================================ CONSTRUCTOR ==========================================

    /**
     * 构造函数
     * @param frag MeterFragment
     */
    MeterConfirmListener(MeterFragment frag) {
        this.fragment = frag;
    }

    // ==================================================================================================================================
    // ============================================================================ METHODS =============================================

    @Override
    public void onClick(View v) {
        // Only the meter_confirm id acts, so the listener ignores any other view it might be
        // attached to.
        if (v.getId() == R.id.meter_confirm) {
            // The reading is whatever RecordLoopTask last stored in level, a double the loop
            // clamps to 0 or more; on a fresh fragment with no block measured yet it is still the
            // field default of 0.
            Bundle bundle = this.fragment.createArgs(-1);
            bundle.putDouble("gain", this.fragment.level);
            this.fragment.onBundleReceived(bundle);
        }
    }
}
