/*
 * Forwards each click on a help button to HelpActivity.dispatchClick, passing the clicked view's
 * id as the screen to open.
 */
package com.beldero.hear.app.aid.info;

import android.view.View;

final class HelpClickListener implements View.OnClickListener {
    final HelpActivity activity;

    HelpClickListener(HelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        HelpActivity.dispatchClick(activity, it.getId());
    }
}
