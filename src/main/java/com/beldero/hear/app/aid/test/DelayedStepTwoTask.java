/*
 * Second stage of the start sequence: StartSequenceTask posts it with a 1000 ms delay after
 * running step 1, and it then runs step 2 on the same Activity that the sequence holds.
 */
package com.beldero.hear.app.aid.test;

class DelayedStepTwoTask implements Runnable {

    // ======================================================================================================
    // ----------------------------------------------- CONST ------------------------------------------------
    // ======================================================================================================
    // ----------------------------------------------- FIELDS -----------------------------------------------
    /**
     * 入口任务
     */
    final StartSequenceTask sequence;

    // ===================================================================================================================================
    // ============================================================================ CONSTRUCTOR ==========================================
    /**
     * 构造函数
     */
    DelayedStepTwoTask(StartSequenceTask sequence) {
        this.sequence = sequence;
    }
    // ==================================================================================================================================
    // ============================================================================ METHODS =============================================

    @Override
    public void run() {
        // The Activity is read through the sequence when the task fires rather than stored here,
        // so both stages act on the Activity the StartSequenceTask was built with.
        this.sequence.activity.runStep(2);
    }
}
