/*
 * Updates a progress stage's tone display by action, doing nothing once the stage is released.
 * Action 1 dims the group and image to 0.3 and action 2 restores them. Action 4 shows the reply
 * prompt and action 5 shows the tone being played. Other actions change nothing.
 */
package com.beldero.hear.app.aid.test;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

import java.util.Locale;

class ToneStateRunnable implements Runnable {
    final int action;
    final ToneFragment.ProgressStage holder;
    final Bundle data;

    ToneStateRunnable(ToneFragment.ProgressStage holder, int action, Bundle data) {
        this.holder = holder;
        this.action = action;
        this.data = data;
    }

    @Override
    public void run() {
        if(holder.progressReleased)    return;

        if(1==this.action) {
            if(null!=holder.progressGroup) holder.progressGroup.setAlpha(.3f);
            final ImageView image = holder.toneImage;
            if(null!=image) image.setAlpha(.3f);
        }
        if(2==this.action) {
            if(null!=holder.progressGroup) holder.progressGroup.setAlpha(1.0f);
            final ImageView image = holder.toneImage;
            if(null!=image) image.setAlpha(1.0f);
        }
        if(4==this.action) {
            if(null!=holder.toneText) holder.toneText.setText(R.string.test_tone_triple_reply);
            // The neutral ear image is set only on a dual stage.
            if(null!=holder.toneImage&&holder.isDual()) holder.toneImage.setImageResource(R.drawable.ic_test_ear_none);
        }
        if(5==this.action) {
            // Action 5 needs a non-null data bundle. Ear 2 selects the right-ear image and text,
            // and any other value selects the left. Gain is truncated: ear 2, freq 1000 and gain
            // 32.7 fill the right-ear string with "1000" and "32", formatted with Locale.US.
            final int ear = data.getInt("ear");
            final int freq = data.getInt("freq");
            final int gain = (int) data.getDouble("gain");
            if(null!=holder.toneImage&&holder.isDual()) holder.toneImage.setImageResource(ear==2 ? R.drawable.ic_test_ear_right : R.drawable.ic_test_ear_left);
            if(null!=holder.toneText) {
                final TextView text = holder.toneText;
                text.setText(String.format(Locale.US, holder.getStringRes(holder.isDual() ? (ear==2? R.string.test_tone_playing_right : R.string.test_tone_playing_left) : R.string.test_tone_playing), String.valueOf(freq), String.valueOf(gain)));
            }
        }
    }
}
