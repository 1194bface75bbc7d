package com.beldero.hear.app.aid;

import android.view.View;

/**
 * Click listener that forwards each clicked view, together with the captured activity, to
 * MainActivity.onOptionClick.
 */
final class ViewClickListener implements View.OnClickListener {
    final MainActivity activity;

    ViewClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MainActivity.onOptionClick(this.activity, v);
    }
}
