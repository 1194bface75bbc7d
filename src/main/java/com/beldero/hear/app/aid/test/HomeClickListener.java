/*
 * Shared click handler for the four test entries on the home screen: each button id is turned into
 * an argument Bundle through HomeFragment.createArgs and fed straight back into the fragment's
 * onBundleReceived.
 */
package com.beldero.hear.app.aid.test;

import android.view.View;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

class HomeClickListener implements View.OnClickListener {

    // ======================================================================================================
    // ----------------------------------------------- CONST ------------------------------------------------
    // ======================================================================================================
    // ----------------------------------------------- FIELDS -----------------------------------------------

    final HomeFragment fragment;

    // ===================================================================================================================================
    // ============================================================================ CONSTRUCTOR ==========================================

    /**
     * 构造函数
     *
     * @param frag HomeFragment
     */
    HomeClickListener(HomeFragment frag) {
        this.fragment = frag;
    }
    // ==================================================================================================================================
    // ============================================================================ METHODS =============================================

    @Override
    public void onClick(View v) {
        // The checks are separate ifs rather than else-ifs, but the four ids are distinct, so one
        // click triggers at most one request, and ids outside the four do nothing.
        int id = v.getId();
        // The codes sent are 1 for photo, 2 for the bar tone, 4 for the triple tone and 5 for
        // true-false; changing a value here changes which request onBundleReceived sees.
        if (id == R.id.home_photo) {
            // 拍照
            fragment.onBundleReceived(fragment.createArgs(1));
        }
        if (id == R.id.home_tone_bar) {
            // 纯音
            fragment.onBundleReceived(fragment.createArgs(2));
        }
        if (id == R.id.home_tone_triple) {
            // 三连音
            fragment.onBundleReceived(fragment.createArgs(4));
        }
        if (id == R.id.home_tone_true_false) {
            // 真假音
            fragment.onBundleReceived(fragment.createArgs(5));
        }
    }
}
