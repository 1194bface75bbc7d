/*
 * Stateless UI helpers reached through the single AidUiHelper held in AidUi.helper; no helper
 * keeps state between calls. buildUpdateView turns a JSON array of store entries into a view of
 * tappable logos. It sends every click, on a store entry or on the next-time button, to the one
 * callback it is given. Each entry's URL rides on its view as a tag. Logos decoded from files are
 * tagged with their path so ThumbnailCleaner can later recycle their bitmaps. The other helpers
 * read a system setting, format frequencies, pick per-band gains for a hearing level and silence
 * click sounds across a view tree.
 */
package com.beldero.hear.app.aid;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

import app.util.BaseUtil;
import app.util.HearingProfile;

import java.io.File;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AidUi {
    /**
     * Shared instance created once in the static block; callers use it for every helper, including
     * the recursive call inside disableSoundEffects.
     */
    @NonNull public static final AidUiHelper helper;
    static {
        helper = new AidUiHelper(null);
    }

    public static final class AidUiHelper {
        private AidUiHelper() {
        }

        /**
         * The marker argument is ignored; the static initializer passes null here to reach the
         * private constructor.
         */
        public AidUiHelper(DefaultConstructorMarker marker) {
            this();
        }
        
        public final int getSystemInt(
                @NonNull ContentResolver resolver,
                @NonNull String name,
                int def
        ) {
            // Settings.System.getInt returns def when the named setting is absent or is not an
            // integer.
            return Settings.System.getInt(resolver, name, def);
        }

        /**
         * 此方法处理了图标资源问题
         */
        @Nullable
        public final View buildUpdateView(@NonNull Context context, @NonNull JSONArray list, @NonNull Function1<? super View, Unit> click) {
            // Builds one centred TextView per entry whose Url is http or https, labelled with
            // Store and topped by a scaled logo. Entries without such a URL add nothing, so a
            // non-empty array holding only such entries still returns the inflated view, with an
            // empty container.
            View v;

            // An empty array yields null instead of a view, so callers must handle the missing
            // view.
            if (list.length() < 1) {
                return null;
            }

            // Inflated with no parent, so the caller decides where the returned view is attached.
            v = LayoutInflater.from(context).inflate(R.layout.layout_view_update, null, false);

            Ref.ObjectRef<TextView> tv = new Ref.ObjectRef<TextView>();

            final LinearLayout linearContainer = ((LinearLayout) v.findViewById(R.id.update_container));

            if (linearContainer != null) {
                // Drops any children the layout declares, so that only entries built from list
                // appear.
                linearContainer.removeAllViews();
            }

            View n = v.findViewById(R.id.update_next_time);
            if (n != null) {
                // The next-time button shares the store entries' callback; UpdateClickAction tells
                // them apart by view id, since store entries get no id.
                n.setOnClickListener(new LambdaClickListener(click));
            }

            int width, height, margin, padding;

            {
                // Read once in pixels: width and height form the box each logo is scaled into,
                // margin goes on all four sides of an entry, and padding separates the logo from
                // its text.
                final Resources r = context.getResources();
                width = r.getDimensionPixelOffset(R.dimen.store_logo_width);
                height = r.getDimensionPixelOffset(R.dimen.store_logo_height);
                margin = r.getDimensionPixelOffset(R.dimen.store_item_margin);
                padding = r.getDimensionPixelOffset(R.dimen.store_item_padding);
            }

            // 这些对象只进行一次初始化
            Ref.ObjectRef<String> url = new Ref.ObjectRef<String>();
            Ref.ObjectRef<String> store = new Ref.ObjectRef<String>();
            Ref.ObjectRef<String> storeLogoPath = new Ref.ObjectRef<String>();
            Ref.ObjectRef<Drawable> storeLogo = new Ref.ObjectRef<Drawable>();         // 图片 或 null
            Ref.ObjectRef<LinearLayout.LayoutParams> tp = new Ref.ObjectRef<LinearLayout.LayoutParams>();  // 绑定在对象上的参数

            for (int i = 0, size = list.length(); i < size; ++i) {

                JSONObject obj;
                try {
                    // getJSONObject throws when an element is not an object, which aborts the
                    // whole build rather than skipping that entry.
                    obj = list.getJSONObject(i);
                } catch (JSONException e) {
                    // 不声明受检异常，原样抛出
                    throw AidUiHelper.<RuntimeException>rethrow(e);
                }
                if (obj == null) {
                    continue;
                }

                // optString gives an empty string for a missing key, which the network URL check
                // then rejects.
                url.element = obj.optString("Url");

                // URLUtil.isNetworkUrl accepts only http and https URLs.
                if (!URLUtil.isNetworkUrl(url.element)) {
                    // 没有链接，跳过
                    continue;
                }

                // A new TextView has no id, which lets a click handler separate it from the
                // next-time button.
                tv.element = new TextView(context);

                store.element = obj.optString("Store");
                storeLogoPath.element = obj.optString("storeLogoPath");
                // A readable file at storeLogoPath takes precedence over the built-in store icons.
                if ((new File(storeLogoPath.element)).isFile()) {
                    storeLogo.element = BitmapDrawable.createFromPath(storeLogoPath.element);

                    //是否成功
                    if (storeLogo.element != null) {
                        // Set only when the file decoded, marking the bitmap as owned by this
                        // entry; ThumbnailCleaner recycles just these and leaves resource
                        // drawables alone.
                        tv.element.setTag(R.id.store_logo_cache_path, storeLogoPath.element);
                    }

                } else {
                    // Names match case-sensitively, so only exactly baidu and Google get a
                    // built-in icon.
                    storeLogo.element = store.element == null ? null : (
                            store.element.equals("baidu")
                                    ? ContextCompat.getDrawable(context, R.drawable.ic_store_baidu)
                                    : (store.element.equals("Google") ? ContextCompat.getDrawable(context, R.drawable.ic_store_google) : null)
                    );
                }

                // Catches unknown store names as well as a logo file that failed to decode.
                if (storeLogo.element == null) {
                    storeLogo.element = ContextCompat.getDrawable(context, R.drawable.ic_question);
                }

                tv.element.setText(store.element);
                tv.element.setCompoundDrawablePadding(padding);
                tv.element.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.element.setOnClickListener(click != null ? new CallbackClickListener(click) : null);
                // The click handler reads the URL back from this tag under the same key.
                tv.element.setTag(R.id.store_update_url, url.element);

                {
                    // With no drawable, the box itself is used as the size, which makes the scale
                    // come out as 1.
                    int w = storeLogo.element != null ? storeLogo.element.getIntrinsicWidth() : width;
                    int h = storeLogo.element != null ? storeLogo.element.getIntrinsicHeight() : height;
                    float p;

                    // 按较长的边等比缩放
                    p = w > h ? width / (float) w : height / (float) h;

                    // Compound assignment truncates to int. Example: a 200x100 logo with a 96 px
                    // width box takes the width branch, p = 0.48, and the bounds become 96x48,
                    // keeping the aspect ratio.
                    w *= p;
                    h *= p;

                    if (storeLogo.element != null) {
                        // setCompoundDrawables draws with these bounds as given, unlike the
                        // intrinsic-bounds variant, so the scaling takes effect.
                        storeLogo.element.setBounds(0, 0, w, h);
                    }
                }

                // The logo sits in the top slot, index 1, which is where ThumbnailCleaner looks
                // for it.
                tv.element.setCompoundDrawables(null, storeLogo.element, null, null);

                //把 tv 添加到容器
                linearContainer.addView(tv.element);

                //给定高宽以及margins
                tp.element = (LinearLayout.LayoutParams) (tv.element.getLayoutParams() instanceof LinearLayout.LayoutParams ? tv.element.getLayoutParams() : null);
                // addView without params gives the child LinearLayout's default parameters, so the
                // cast normally succeeds; each step checks for null in case it does not.
                if (tp.element != null) {
                    tp.element.setMargins(margin, margin, margin, margin);
                }

                if (tp.element != null) {
                    tp.element.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                if (tp.element != null) {
                    tp.element.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                // Setting the params again requests a layout that applies the margins and
                // wrap-content size.
                tv.element.setLayoutParams(tp.element);

            }
            return v;
        }

        /**
         * 小于 0 或大于 999 的值以 k 为单位显示
         */
        @NonNull
        public final String formatFrequency(int freq) {
            // Exact thousands drop the fraction: 2000 gives "2k" and -1000 gives "-1k". Other
            // values outside 0 to 999 are shown in thousands to one decimal: 1500 gives "1.5k".
            return freq < 0 || 999 < freq
                    ? (freq % 1000 == 0 ? String.valueOf(freq / 1000) : String.valueOf(BaseUtil.round(freq / 1000.0, 1))) + "k"
                    : String.valueOf(freq);
        }

        /**
         * Returns one bundle per requested frequency, holding the int key freq and the double key
         * gain; a NaN hl returns null before the test flag is looked at.
         */
        @Nullable
        public final ArrayList<Bundle> buildBandGains(double hl, final boolean male, @NonNull int[] frequencies, final boolean test) {
            if (Double.isNaN(hl)) {
                return null;
            }

            // In test mode the gains come from HearingProfile instead of the table below; male is
            // used only on this path.
            if (test) {
                return HearingProfile.getAudiogramGains(hl, male, frequencies);
            }

            // Rows are chosen by the first threshold hl reaches, checked from 70 downward, so each
            // bound is inclusive. Example: hl 65 picks the 60 row and frequency 1000 gets 15. Any
            // hl under 20, negative values included, uses the last row.
            final SparseIntArray gains = new SparseIntArray();

            if (hl >= 70) {
                gains.put(125, 23);
                gains.put(250, 20);
                gains.put(500, 21);
                gains.put(1000, 22);
                gains.put(2000, 30);
                gains.put(4000, 46);
                gains.put(8000, 78);
            } else
            if (hl >= 60) {
                gains.put(125, 19);
                gains.put(250, 16);
                gains.put(500, 16);
                gains.put(1000, 15);
                gains.put(2000, 18);
                gains.put(4000, 30);
                gains.put(8000, 53);
            } else
            if (hl >= 50) {
                gains.put(125, 18);
                gains.put(250, 14);
                gains.put(500, 14);
                gains.put(1000, 14);
                gains.put(2000, 11);
                gains.put(4000, 17);
                gains.put(8000, 32);
            } else
            if (hl >= 40) {
                gains.put(125, 17);
                gains.put(250, 14);
                gains.put(500, 12);
                gains.put(1000, 10);
                gains.put(2000, 9);
                gains.put(4000, 14);
                gains.put(8000, 18);
            } else
            if (hl >= 30) {
                gains.put(125, 14);
                gains.put(250, 11);
                gains.put(500, 10);
                gains.put(1000, 9);
                gains.put(2000, 7);
                gains.put(4000, 12);
                gains.put(8000, 16);
            } else
            if (hl >= 20) {
                gains.put(125, 13);
                gains.put(250, 9);
                gains.put(500, 9);
                gains.put(1000, 7);
                gains.put(2000, 5);
                gains.put(4000, 7);
                gains.put(8000, 15);
            } else {
                gains.put(125, 17);
                gains.put(250, 13);
                gains.put(500, 12);
                gains.put(1000, 10);
                gains.put(2000, 7);
                gains.put(4000, 7);
                gains.put(8000, 14);
            }

            final ArrayList<Bundle> band = new ArrayList<Bundle>();

            // A frequency missing from the table gets 0, the SparseIntArray default. The output
            // keeps the order of frequencies, with one bundle per entry, duplicates included.
            for (int freq : frequencies) {
                final Bundle bg = new Bundle();

                bg.putInt("freq", freq);
                // The table holds ints, widened to double for the gain key.
                bg.putDouble("gain", gains.get(freq));

                band.add(bg);
            }

            return band;
        }

        public final void disableSoundEffects(
                @Nullable View v
        ) {
            // A null view is simply skipped, so the recursion needs no null check on children.
            if (v != null) {
                v.setSoundEffectsEnabled(false);
            }

            // Recurses depth-first through every descendant, so a whole layout is silenced with
            // one call on its root.
            if (v instanceof ViewGroup) {
                final ViewGroup vg = (ViewGroup) v;
                for (int i = 0, count = vg.getChildCount(); i < count; ++i) {
                    AidUi.helper.disableSoundEffects(vg.getChildAt(i));
                }
            }
        }

        /**
         * Generic rethrow: at the call site T is inferred as RuntimeException, so no throws clause
         * is needed, yet the original checked exception reaches the caller unwrapped; the return
         * type only lets callers write throw.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
