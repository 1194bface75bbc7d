/*
 * Receives a result Bundle, keeps its "data" string only when the "action" int is -7, and hands
 * that string through the owning TestPhotoFragment's runOnUi as a DeliverMessageTask, which ends
 * in TestPhotoFragment.deliverData.
 */
package com.beldero.hear.app.aid.test;

import android.os.Bundle;

import app.callback.BundleCallback;

class ActionResultCallback implements BundleCallback {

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
     *
     * @param frag TestPhotoFragment
     */
    ActionResultCallback(TestPhotoFragment frag) {
        this.fragment = frag;
    }

    // ==================================================================================================================================
    // ============================================================================ METHODS =============================================

    @Override
    public void onResult(Bundle result) {
        // 抽取数据
        String data = null;
        // A null Bundle and any action other than -7 both leave data null; the default of
        // Integer.MIN_VALUE makes a missing "action" key fail the check.
        if (result != null) {
            // 校验分类
            if (-7 == result.getInt("action", Integer.MIN_VALUE)) {
                data = result.getString("data", null);
            }
        }
        // Posting happens on every result, so the fragment also receives null when nothing
        // matched.
        this.fragment.runOnUi(new DeliverMessageTask(this, data));
    }
}
