/*
 * Shows the tutorial screen. setupContent installs the tutorial layout after the base setup, and
 * onCreate sets the log tag and title.
 */
package com.beldero.hear.app.aid.info;

import android.os.Bundle;

import com.beldero.hear.app.aid.base2.BaseActivity;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;

public final class TutorialActivity extends BaseActivity {
    @Override
    protected void setupContent() {
        super.setupContent();

        this.setContentView(R.layout.activity_layout_tutorial);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "Tutorial-Activity";
        setTitle(R.string.title_tutorial);
    }

}
