/*
 * Package-private click listener that passes the view to a one-argument Kotlin function;
 * buildUpdateView attaches it to the next-time button.
 */
package com.beldero.hear.app.aid;

import android.view.View;

import kotlin.jvm.functions.Function1;

final class LambdaClickListener implements android.view.View.OnClickListener {
    private final Function1 callback;

    LambdaClickListener(Function1 cb) {
        this.callback = cb;
    }

    @Override public final void onClick(View view) {
        callback.invoke(view);
    }
}
