/*
 * Entry of a timed start sequence on the Activity: it turns loading on, runs step 1, schedules
 * DelayedStepTwoTask for step 2 after 1000 ms, and schedules StopLoadingTask after 4000 ms.
 */
package com.beldero.hear.app.aid.test;

class StartSequenceTask implements Runnable {

    // ======================================================================================================
    // ----------------------------------------------- CONST ------------------------------------------------
    // ======================================================================================================
    // ----------------------------------------------- FIELDS -----------------------------------------------
    /**
     * 主窗体
     */
    final Activity activity;

    // ===================================================================================================================================
    // ============================================================================ CONSTRUCTOR ==========================================

    /**
     * 构造函数
     *
     * @param act 主窗体
     */
    StartSequenceTask(Activity act) {
        this.activity = act;
    }
    // ==================================================================================================================================
    // ============================================================================ METHODS =============================================

    @Override
    public void run() {
        // Both delays are measured from this run, so step 2 fires about 1 s in and loading clears
        // about 3 s after that.
        try {
            Activity.setLoading(this.activity, true);

            this.activity.runStep(1);
            Activity.postDelayed(this.activity, new DelayedStepTwoTask(this), 1000L);
        } finally {

            // Scheduling the stop in finally means loading is cleared even when setLoading, step 1
            // or the first postDelayed throws; the exception still propagates.
            Activity.postDelayed(this.activity, new StopLoadingTask(this), 4000L);
        }
    }
}
