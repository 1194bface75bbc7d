/*
 * UI-side refresh for MeterFragment, posted by RecordLoopTask through runOnUi each time a new
 * decibel value is stored. It truncates level to an int, writes the number, and switches the text,
 * button background and colours between a quiet and a noisy style, using the fragment's last*
 * cache fields to skip setters whose value has not changed.
 */
package com.beldero.hear.app.aid.test;

import androidx.core.content.ContextCompat;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

class MeterUpdateTask implements Runnable {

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
    MeterUpdateTask(MeterFragment fragment) {
        this.fragment = fragment;
    }

    // ==================================================================================================================================
    // ============================================================================ METHODS =============================================

    @Override
    public void run() {
        // A post that arrives after onDestroyView finds destroyed set and returns before touching
        // the cleared views.
        if (this.fragment.destroyed) {
            return;
        }
        // The cast truncates toward zero, so 69.9 shows as 69; readings that differ only after the
        // decimal point change nothing on screen.
        int shown = (int) this.fragment.level;
        // 没有更新
        if (shown != this.fragment.lastValueShown) {
            this.fragment.lastValueShown = shown;
            this.fragment.meterValue.setText(String.valueOf(shown));
            // 是否OK
            int                    textColor = R.color.test_text;
            int                    textRes = R.string.test_meter_noisy;
            int                    background = R.drawable.shape_meter_off;
            int                    valueColor = R.color.test_meter_over;
            // The limit is 70 on the truncated value: 69 picks the quiet text, the on-style button
            // background and highlight colours, while 70 keeps the noisy text, off background and
            // over colour.
            if (shown < 70) {
                textColor = R.color.test_text_highlight;
                textRes = R.string.test_meter_quite;
                background = R.drawable.shape_meter;
                valueColor = R.color.test_text_highlight;
            }
            // 文字是否更新
            if (this.fragment.lastTextRes != textRes) {
                this.fragment.meterText.setText(textRes);
            }
            // 背景是否更新
            if (this.fragment.lastBackground != background) {
                this.fragment.confirmButton.setBackgroundResource(background);
            }
            // 文字颜色更新
            if (this.fragment.lastTextColor != textColor && this.fragment.activity != null) {
                this.fragment.confirmButton.setTextColor(ContextCompat.getColor(this.fragment.activity, textColor));
            }
            // 字体颜色
            if (this.fragment.lastValueColor != valueColor) {
                this.fragment.meterValue.setTextColor(this.fragment.getResources().getColor(valueColor));
                this.fragment.meterDb.setTextColor(this.fragment.getResources().getColor(valueColor));
            }
            // The cache is written after the setters, so the next run compares against the style
            // just applied.
            this.fragment.lastTextRes = textRes;
            this.fragment.lastTextColor = textColor;
            this.fragment.lastBackground = background;
            this.fragment.lastValueColor = valueColor;
        }
    }
}
