/*
 * Public click listener that passes the clicked view to a one-argument Kotlin function and ignores
 * its result; buildUpdateView attaches it to each store entry.
 */
package com.beldero.hear.app.aid;

import android.view.View;

import kotlin.jvm.functions.Function1;

public final class CallbackClickListener implements View.OnClickListener {
    private final Function1 callback;

    public CallbackClickListener(Function1 callback) {
        this.callback = callback;
    }    

    @Override
    public final void onClick(View v) {
        callback.invoke(v);
    }
}
