/*
 * Microphone level screen: onResume starts a worker thread running RecordLoopTask, which records,
 * turns each block into a decibel value stored in level and posts meterUpdater to refresh the
 * views, while onPause and onDestroyView stop it. The worker reads destroyed and running, which is
 * why both are volatile, and it toggles Bluetooth SCO through switchSco. Views and cache fields
 * are package-private so MeterUpdateTask and MeterConfirmListener can reach them.
 */
package com.beldero.hear.app.aid.test;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import bluetooth.transport.ScoSwitcher;

import com.beldero.hear.app.aid.base.BaseFragment;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;

public class MeterFragment extends BaseFragment {

    // ======================================================================================================
    // ----------------------------------------------- CONST ------------------------------------------------
    // ======================================================================================================
    // ---------------------------------------------- CONSTRUCTOR -------------------------------------------
    public MeterFragment() {
        // DO NOTHING.
    }
    // ======================================================================================================
    // ------------------------------------------------ FIELDS ----------------------------------------------
    /**
     * Bluetooth SCO
     */
    private ScoSwitcher scoHelper;
    // ==============================================================================================
    // ---------------------------------------------- CURRENT STATUS ------------------------------------
    /**
     * 当前Fragment销毁
     */
    volatile boolean    destroyed;
    /**
     * 当前采样分贝值
     */
    double              level;
    /**
     * 当前录音线程工作
     */
    private Thread      workerThread;
    /**
     * 当前录音继续？
     */
    private volatile boolean running;
    // ==============================================================================================
    // ------------------------------------------------ VIEW --------------------------------------------
    Runnable meterUpdater;
    /**
     * View references set in onViewCreated and used by MeterUpdateTask on each refresh.
     */
    TextView meterText;
    Button   confirmButton;
    TextView meterValue;
    TextView meterDb;
    // =============================================================================================
    // -------------------------------------------- CACHE -----------------------------------------------------
    int     lastValueShown;
    /**
     * These and lastValueShown hold the last values applied to the views, so MeterUpdateTask only
     * calls a setter when the value actually changed.
     */
    int     lastTextRes;
    int     lastTextColor;
    int     lastBackground;
    int     lastValueColor;

    // ======================================================================================================
    // ------------------------------------------------ METHODS ---------------------------------------------

    /**
     * 供录音线程切换SCO
     */
    static void switchSco(MeterFragment fragment, boolean on) {
        // Static entry point so RecordLoopTask, on its own thread, can reach the private
        // updateSco.
        fragment.updateSco(on);
    }

    final boolean isStopRequested() {
        // Either flag stops the loop: running goes false on pause, and destroyed goes true once
        // the view is torn down.
        return this.destroyed || !this.running;
    }

    private void updateSco(boolean on) {
        // Before onViewCreated, when no Context was available there, or after onDestroyView, there
        // is no switcher and the call does nothing.
        if (this.scoHelper == null) {
            return;
        }
        this.log("callSco: what=" + on);
        // The second argument is 2500 when switching on and 1000 when switching off.
        this.scoHelper.tune(on, on ? 2500 : 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 父类
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.layout_test_meter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 初始化Sco
        Context ctx = this.getContext();
        if (ctx != null) {
            // The switcher is given the application Context rather than the fragment's host.
            ctx = ctx.getApplicationContext();
        }
        if (ctx != null) {
            Bundle b = new Bundle();
            b.putBoolean("sync", false);

            this.scoHelper = new ScoSwitcher(ctx, b);
        }
        this.meterText = view.findViewById(R.id.meter_text);
        this.meterValue = view.findViewById(R.id.meter_value);
        this.meterDb = view.findViewById(R.id.meter_db);
        this.confirmButton = view.findViewById(R.id.meter_confirm);
        // 对勾
        view.findViewById(R.id.meter_confirm)
            .setOnClickListener(new MeterConfirmListener(this));

        // One updater is created per view and reused for every post from the recording loop.
        this.meterUpdater = new MeterUpdateTask(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 启动录音
        this.setRecording(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 停止录音
        this.setRecording(false);
    }

    private void setRecording(boolean recording) {
        this.log("callTask: op=" + recording);
        // running is written before the old worker is passed to joinThread, so a loop polling
        // isStopRequested sees the stop before the join.
        this.running = recording;
        joinThread(this.workerThread, 0);
        // 停止了
        if (!recording) {
            return;
        }
        // No new worker is started once onDestroyView has run.
        if (this.destroyed) {
            return;
        }
        this.workerThread = new Thread(new RecordLoopTask(this));
        this.workerThread.start();
    }

    @Override
    public void onDestroyView() {
        // Guards against a second call so the join and recycle happen only once.
        if (this.destroyed) {
            return;
        }
        this.destroyed = true;
        this.log("onDestroyView: join _thread BEGIN");
        // The worker is joined before the switcher is recycled, so the worker's finally block can
        // still call switchSco on a live switcher.
        joinThread(this.workerThread, 0);
        // 结束了
        this.log("onDestroyView: join _thread END");
        if (this.scoHelper != null) {
            this.scoHelper.recycle();
        }
        this.scoHelper = null;
        this.meterUpdater = null;
        this.workerThread = null;
        this.meterText = null;
        this.meterValue = null;
        this.confirmButton = null;
        // 父类
        super.onDestroyView();
    }
}
