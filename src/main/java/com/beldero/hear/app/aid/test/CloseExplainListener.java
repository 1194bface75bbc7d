/*
 * Closes the explanation dialog when the close_explain view is clicked. Clicks from any other view
 * sharing this listener are ignored.
 */
package com.beldero.hear.app.aid.test;

import android.app.Dialog;
import android.view.View;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

class CloseExplainListener implements View.OnClickListener {
    final Activity activity;
    final Dialog dialog;

    CloseExplainListener(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View it) {
        final int id = it.getId();
        if(R.id.close_explain==id)  dialog.dismiss();
    }
}
