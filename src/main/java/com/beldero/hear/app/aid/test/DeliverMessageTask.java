/*
 * Carries one string from ActionResultCallback to TestPhotoFragment.deliverData; it is built on
 * the callback's thread and handed to runOnUi, and run performs the delivery once that call
 * schedules it.
 */
package com.beldero.hear.app.aid.test;

class DeliverMessageTask implements Runnable {

    // ======================================================================================================
    // ----------------------------------------------- CONST ------------------------------------------------
    // ======================================================================================================
    // ----------------------------------------------- FIELDS -----------------------------------------------
    /**
     * 上层回调
     */
    final ActionResultCallback receiver;
    /**
     * 数据
     */
    final String               data;

    // ===================================================================================================================================
    // ============================================================================ CONSTRUCTOR ==========================================

    /**
     * DeliverMessageTask
     *
     * @param r   ActionResultCallback
     * @param str String
     */
    DeliverMessageTask(ActionResultCallback r, String str) {
        this.receiver = r;
        this.data = str;
    }

    /**
     * 投递
     */
    @Override
    public void run() {
        // The target fragment comes from the callback's field, and data may be null when the
        // result did not carry action -7.
        TestPhotoFragment.deliverData(this.receiver.fragment, this.data);
    }
}
