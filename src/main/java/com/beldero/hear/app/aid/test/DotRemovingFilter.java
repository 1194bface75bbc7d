/*
 * Input filter that strips every "." from text being typed or pasted into a field, so entering
 * "1.5" stores "15".
 */
package com.beldero.hear.app.aid.test;

import android.text.InputFilter;
import android.text.Spanned;

class DotRemovingFilter
        implements InputFilter
{
    private final ResultFragment.ToneResultHolder host;


    DotRemovingFilter(ResultFragment.ToneResultHolder holder)
    {
        this.host = holder;
    }


    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
            int dstart, int dend)
    {
        // A null source is returned as null, which keeps the edit unchanged; otherwise the plain
        // String copy replaces the inserted text even when it had no dot, dropping any spans it
        // carried.
        return source == null ? null : source.toString().replace(".", "");
    }
}
