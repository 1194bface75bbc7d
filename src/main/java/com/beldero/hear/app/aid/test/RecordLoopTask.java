/*
 * Worker-thread body for MeterFragment: after a 500 ms wait it switches SCO on and records 16-bit
 * mono microphone audio at 44100 Hz in 300 ms blocks. It turns each full block into a decibel
 * value, and when that value changes it stores it in level and posts meterUpdater to the UI. It
 * loops until isStopRequested turns true or a read fails, and on the way out releases the recorder
 * and switches SCO off.
 */
package com.beldero.hear.app.aid.test;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import app.util.BaseUtil;
import app.util.DecibelUtil;
import app.util.TimeUtils;

class RecordLoopTask implements Runnable {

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
     * @param fragment MeterFragment
     */
    RecordLoopTask(MeterFragment fragment) {
        this.fragment = fragment;
    }

    // ==================================================================================================================================
    // ============================================================================ METHODS =============================================

    @Override
    public void run() {
        if (this.fragment.destroyed) {
            return;
        }
        this.fragment.log("callTask: BEGIN");
        AudioRecord record = null;
        // 44100 samples per second times 300 ms gives 13230 samples, one block of mono 16-bit
        // audio.
        int count          = 44100 * 300 / 1000;
        short[]     buff   = new short[count];

        try {
            int read;
            // 等待后打开SCO
            TimeUtils.sleepMillis(500);
            // The early return above covers only a fragment already destroyed; once past it, the
            // finally block always runs the matching switch-off.
            MeterFragment.switchSco(this.fragment, true);
            // 然后采集声音
            record = BaseUtil.createAudioRecord(
                // 麦克风  44100     单声道
                MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            );
            // 启动录音
            record.startRecording();
            // 进入循环
            while (!this.fragment.isStopRequested()) {
                // 直至取消
                read = record.read(buff, 0, buff.length);
                // A negative count is an error code from AudioRecord.read and ends the loop, which
                // still goes through finally.
                if (read < 0) {
                    // 异常
                    this.fragment.log("callTask: occur abnormal of count=" + read
                    );
                    break;
                }
                // 读取成功
                if (read != count) {
                    // Short reads are skipped rather than measured, so only full 13230-sample
                    // blocks produce a value.
                    continue;
                }
                // 计算实效值
                double real = 0.0d;
                for (int i = 0, end = buff.length; i < end; i++) {
                    // The square root of the square is the absolute value, so real sums the sample
                    // magnitudes; for samples 3, -4, 5 it adds 12 and the mean is 4.
                    real += Math.sqrt(Math.pow(buff[i], 2));
                }
                // 然后等于均值
                double mean = (real / buff.length);
                // 转成Db
                double db = DecibelUtil.amplitudeToDb(mean, 32767.0, 100.0);
                // 校验是否有效
                if (db < 0 || Double.isNaN(db) || Double.isInfinite(db)) {
                    // Negative, NaN and infinite results all become 0, so level is never negative
                    // or non-finite.
                    db = 0;
                }
                // 是否更新
                if (db == this.fragment.level) {
                    // An unchanged value skips the post, so the UI thread is only woken when the
                    // reading moves.
                    continue;
                }
                // level is written here on the worker thread and read on the UI thread by
                // MeterUpdateTask and MeterConfirmListener.
                this.fragment.level = db;
                // 然后更新数值
                this.fragment.runOnUi(this.fragment.meterUpdater);
            }
        } catch (IllegalStateException e) {
            // A busy or missing microphone leaves the recorder uninitialized, and startRecording
            // throws. The meter then keeps its last reading.
            this.fragment.log("callTask: occur abnormal of " + e);
        } finally {
            // 释放
            if (record != null) {
                // Stop and release sit in finally, so the microphone is freed both on errors and
                // on a normal stop request. An uninitialized recorder is only released.
                if (record.getState() == AudioRecord.STATE_INITIALIZED) record.stop();
                record.release();
            }
            // 释放SCO
            MeterFragment.switchSco(this.fragment, false);
            this.fragment.log("callTask: END");
        }
    }
}
