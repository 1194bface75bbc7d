/*
 * Dismiss listener that frees the logo bitmaps buildUpdateView decoded from files. It walks the
 * children of update_container in the captured view. It acts only on TextViews that carry the
 * store_logo_cache_path tag. Built-in resource icons, which lack the tag and may be shared, are
 * left untouched.
 */
package com.beldero.hear.app.aid;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

final class ThumbnailCleaner implements DialogInterface.OnDismissListener {
    final View view;

    ThumbnailCleaner(View view) {
        this.view = view;
    }

    // 此方法确保 回收对项目上的 BitmapDrawable
    public final void clearThumbnails(DialogInterface dialog) {
        LinearLayout c = (LinearLayout) this.view.findViewById(R.id.update_container);

        if (c != null) {
            for (int i = 0, count = c.getChildCount(); i < count; ++i) {
                TextView tv = (c.getChildAt(i) instanceof TextView ? (TextView) c.getChildAt(i) : null);
                if (tv != null) {
                    String filename = (tv.getTag(R.id.store_logo_cache_path) instanceof String) ? (String) tv.getTag(R.id.store_logo_cache_path) : null;
                    if (filename != null) {
                        // Index 1 is the top drawable, the slot where buildUpdateView places the
                        // logo.
                        Drawable top = tv.getCompoundDrawables()[1];
                        BitmapDrawable db = top instanceof BitmapDrawable ? (BitmapDrawable) top : null;

                        // The drawable is detached before recycling, so the TextView never draws a
                        // recycled bitmap, which would throw.
                        tv.setCompoundDrawables(null, null, null, null);

                        if (db != null) {
                            Bitmap bmp = db.getBitmap();
                            if (bmp != null) {
                                bmp.recycle();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        clearThumbnails(dialog);
    }
}
