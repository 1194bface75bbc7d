/*
 * Handles a tap in the gender dropdown. It writes the chosen entry of items into the gender text
 * view reached through holder.host, then closes the popup.
 */
package com.beldero.hear.app.aid.test;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.ListPopupWindow;

class DropdownItemClickListener implements AdapterView.OnItemClickListener {

    final GenderClickListener holder;
    final String[] items;
    final ListPopupWindow popup;

    DropdownItemClickListener(GenderClickListener holder, String[] items, ListPopupWindow popup) {
        this.holder = holder;
        this.items = items;
        this.popup = popup;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes items directly, so items must be the same array the popup list was
        // built from.
        holder.host.genderText.setText(items[position]);
        popup.dismiss();
    }
}
