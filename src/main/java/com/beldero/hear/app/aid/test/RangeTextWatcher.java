/*
 * Text watcher on the age field that keeps the cursor at the end, removes leading zeros and clamps
 * the number to 1..120. beforeTextChanged records the length and cursor ahead of each edit, then
 * onTextChanged and afterTextChanged reshape the text.
 */
package com.beldero.hear.app.aid.test;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

class RangeTextWatcher
        implements TextWatcher
{
    private final ResultFragment.ToneResultHolder host;
    int previousLength;
    int selectionStart;


    RangeTextWatcher(ResultFragment.ToneResultHolder holder)
    {
        this.host = holder;
        this.previousLength = 0;
        this.selectionStart = 0;
    }


    @Override
    public void afterTextChanged(Editable editable)
    {
        Editable input = this.host.ageInput.getText();
        // Pins the cursor after the last character, wherever the edit left it.
        Selection.setSelection(input, input.length());

        String value = editable.toString();
        // Only one leading zero is cut per call, but the replace fires the watcher again, so "007"
        // becomes "07" and then "7"; a lone "0" is kept here.
        if (editable.toString().length() > 1 && value.startsWith("0"))
        {
            editable.replace(0, 1, "");
        }
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
    {
        this.previousLength = charSequence.length();
        this.selectionStart = this.host.ageInput.getSelectionStart();
    }


    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count)
    {
        // Keeps the age within 1..120
        if (this.host.ageInput.getText() != null
                && !"".equals(this.host.ageInput.getText().toString()))
        {
            // Each setText re-enters this watcher; for example "150" becomes "120", which then
            // passes both checks.
            if (Integer.parseInt(String.valueOf(this.host.ageInput.getText())) == 0)
            {
                this.host.ageInput.setText("1");
            }

            if (Integer.parseInt(String.valueOf(this.host.ageInput.getText())) > 120)
            {
                this.host.ageInput.setText("120");
            }
        }
    }
}
