/*
 * Click handler for the gender field of a test result form. It hides the soft keyboard, opens a
 * modal dropdown under the gender text offering the male and female labels, and writes the picked
 * label back into that field. It reaches the fragment, the age input and the gender text through
 * the shared holder.
 */
package com.beldero.hear.app.aid.test;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.ListPopupWindow;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

class GenderClickListener
        implements View.OnClickListener
{
    final ResultFragment.ToneResultHolder host;


    GenderClickListener(ResultFragment.ToneResultHolder holder)
    {
        this.host = holder;
    }


    @Override
    public void onClick(View view)
    {
        // The fragment must be attached, since getActivity() is dereferenced; the keyboard is
        // closed using the age field's window token.
        InputMethodManager manager = (InputMethodManager) host.getFragment().getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(host.ageInput.getWindowToken(), 0);

        // Array order defines the popup rows, so the clicked row index i selects items[i] in the
        // item listener below.
        String[] items = new String[] {
                view.getResources().getString(R.string.label_male), view.getResources()
                .getString(R.string.label_female)
        };

        ListPopupWindow menu = new ListPopupWindow(view.getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(view.getContext(),
                android.R.layout.simple_list_item_1, items);

        menu.setAdapter(adapter);
        menu.setAnchorView(host.genderText);
        // As a modal popup it receives all touch and key input while it is shown.
        menu.setModal(true);

        // Writes the picked gender into the anchor field and closes the popup
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                host.genderText.setText(items[i]);
                menu.dismiss();
            }
        });

        menu.show();
    }
}
