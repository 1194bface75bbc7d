/*
 * Click callback for the update view: a Kotlin Lambda of arity one whose invoke casts its argument
 * to View. A click on update_next_time dismisses the dialog and clears the stored list. A click on
 * a store entry does the same and then opens its tagged URL with an ACTION_VIEW intent.
 */
package com.beldero.hear.app.aid;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class UpdateClickAction extends Lambda implements Function1 {
    final MainActivity activity;

    UpdateClickAction(MainActivity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public Object invoke(Object o) {
        handleClick((View) o);
        return Unit.INSTANCE;
    }

    // Update 的图标中，包括 Update Next Time 和 尝试与市场链接
    public final void handleClick(View it) {
        if (it.getId() != R.id.update_next_time) {

            String url = (it.getTag(R.id.store_update_url) instanceof String) ? (String) it.getTag(R.id.store_update_url) : null;
            // An entry without a string URL tag is ignored entirely, so the dialog stays open.
            if (url == null) {
                return;
            }

            // dismissDialog always returns null, so the stored dialog reference is cleared once
            // the dialog is dismissed.
            MainActivity.setDialog(activity, dismissDialog(MainActivity.getDialog(activity)));

            MainActivity.setStores(activity, null);

            activity.startActivity(
                    (new Intent())
                            .setAction(Intent.ACTION_VIEW)
                            .setData(Uri.parse(url))
            );
        } else {
            MainActivity.setDialog(activity, dismissDialog(MainActivity.getDialog(activity)));
            MainActivity.setStores(activity, null);
        }

    }

    private Dialog dismissDialog(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
        return null;
    }
}
