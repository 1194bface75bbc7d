/*
 * Last stage of the start sequence: StartSequenceTask posts it from its finally block with a 4000
 * ms delay, and it turns the Activity's loading state off.
 */
package com.beldero.hear.app.aid.test;

class StopLoadingTask implements Runnable {

    // ======================================================================================================
    // ----------------------------------------------- CONST ------------------------------------------------
    // ======================================================================================================
    // ----------------------------------------------- FIELDS -----------------------------------------------
    /**
     * 入口任务
     */
    final StartSequenceTask sequenceTask;

    // ===================================================================================================================================
    // ============================================================================ CONSTRUCTOR ==========================================

    /**
     * 构造函数
     *
     * @param task 入口任务
     */
    StopLoadingTask(StartSequenceTask task) {
        this.sequenceTask = task;
    }
    // ==================================================================================================================================
    // ============================================================================ METHODS =============================================

    @Override
    public void run() {
        // The Activity is taken from the sequence task when this fires, and the call does not
        // check whether step 2 has run or whether the Activity is destroyed.
        Activity.setLoading(this.sequenceTask.activity, false);
    }
}
