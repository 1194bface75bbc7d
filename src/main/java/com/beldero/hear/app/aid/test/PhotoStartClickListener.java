/*
 * Click handler for the photo test's start button: a click on the photo_start view calls
 * TestPhotoFragment.takePhoto, and any other view id is ignored.
 */
package com.beldero.hear.app.aid.test;

import android.view.View;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

class PhotoStartClickListener implements View.OnClickListener {

    // ======================================================================================================
    // ----------------------------------------------- CONST ------------------------------------------------
    // ======================================================================================================
    // ----------------------------------------------- FIELDS -----------------------------------------------
    /**
     * 拍照测试fragment
     */
    final TestPhotoFragment fragment;

    // ===================================================================================================================================
    // ============================================================================ CONSTRUCTOR ==========================================

    /**
     * 构造函数
     * @param frag TestPhotoFragment
     */
    PhotoStartClickListener(TestPhotoFragment frag) {
        this.fragment = frag;
    }

    // ==================================================================================================================================
    // ============================================================================ METHODS =============================================

    @Override
    public void onClick(View v) {
        // Checking the id lets the same listener sit on other views without starting a capture
        // from them.
        if (v.getId() == R.id.photo_start) {
            // The fragment reference is fixed at construction, so the listener must be created for
            // the fragment whose button it serves.
            this.fragment.takePhoto();
        }
    }
}
