/*
 * Posted task that forwards a sync stage to the pure-tone fragment; it follows the same path as
 * PureToneLoadTask and differs only in the [SYNC] log tag: an alive check, a lookup by
 * Activity.TAG_PURE_TONE, then notifyStage with 1 or 2.
 */
package com.beldero.hear.app.aid.test;

class PureToneSyncTask implements Runnable {

    // ======================================================================================================
    // ----------------------------------------------- CONST ------------------------------------------------
    // ======================================================================================================
    // ----------------------------------------------- FIELDS -----------------------------------------------
    /**
     * 窗体
     */
    final Activity activity;
    /**
     * 替代位
     */
    final boolean alternate;

    // ===================================================================================================================================
    // ============================================================================ CONSTRUCTOR ==========================================

    /**
     * 构造函数
     *
     * @param act 窗体
     * @param alt 替代位
     */
    PureToneSyncTask(Activity act, boolean alt) {
        this.activity = act;
        this.alternate = alt;
    }
    // ==================================================================================================================================
    // ============================================================================ METHODS =============================================

    @Override
    public void run() {
        // Returns at once when the Activity reports destroyed, so a post that lands after
        // destruction has no effect.
        if (this.activity.destroyed) {
            return;
        }
        // 然后派发
        ToneFragment fg = (ToneFragment) Activity.findFragment(this.activity, Activity.TAG_PURE_TONE);
        // When no pure-tone fragment is found, the stage is dropped after a log line and is not
        // retried.
        if (fg == null) {
            this.activity.log("cmdPureTone: [SYNC] " +
                                "fg=Null !");
            return;
        }
        // The stage mapping matches the load task: false gives 1 and true gives 2, so both tasks
        // send the same stage for the same flag.
        int opt = this.alternate ? 2 : 1;

        this.activity.log(
            "cmdPureTone: [SYNC] opt=" + opt
        );
        fg.notifyStage(opt);
    }
}
