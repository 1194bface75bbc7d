/*
 * Shows the help menu and routes its three buttons, all through one HelpClickListener, to
 * openScreen. Tutorial and About open their activities through startScreen. Support opens a mail
 * chooser with request code 2, and onActivityResult only logs that result. The destroyed flag
 * makes the body of onDestroy run once.
 */
package com.beldero.hear.app.aid.info;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.beldero.hear.app.aid.base2.BaseActivity;
import com.beldero.hear.app.odm.mocrox.apolloha01.R;

public final class HelpActivity extends BaseActivity {
    private boolean destroyed;

    /**
     * Unknown ids return without starting anything; only the tutorial and about cases fall through
     * to startScreen at the end.
     */
    private void openScreen(int action) {
        final Intent intent;
        switch (action) {
            case R.id.help_tutorial:
                intent = new Intent(this.getApplicationContext(), TutorialActivity.class);
                break;
            case R.id.help_about:
                intent = new Intent(this.getApplicationContext(), AboutActivity.class);
                break;
            case R.id.help_support:
                // The recipient comes from a string resource. The subject is the app name followed
                // by the version in parentheses, and it is reused as the chooser title.
                final String[] to = { getString(R.string.help_support_mail) };
                final String sub = getString(R.string.app_name) + "(1.0.5)";
                final Intent msg = new Intent(Intent.ACTION_SENDTO)
                        .putExtra(Intent.EXTRA_EMAIL, to)
                        .putExtra(Intent.EXTRA_TEXT, "")
                        .putExtra(Intent.EXTRA_SUBJECT, sub)
                        .setData(Uri.parse("mailto:"));

                final Intent out = Intent.createChooser(msg, sub);
                // If no activity can take the chooser, the exception is printed and the click has
                // no further effect.
                try {
                    startActivityForResult(out, 2);
                } catch(ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }

                // Returns here because the mail chooser has already been started, and it must not
                // reach startScreen with an unset intent.
                return;
            default:
                return;
        }

        startScreen(intent);
    }

    @Override
    protected void setupContent() {
        super.setupContent();

        this.setContentView(R.layout.activity_layout_help);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            log("onActivityResult: send mail requestCode=" + requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "Help-Activity";
        setTitle(R.string.title_app_alias);

        final View.OnClickListener listener = new HelpClickListener(this);

        // Every one of these ids must exist in the help layout; a null findViewById result would
        // make setOnClickListener throw.
        final int[] keyIds = {
            R.id.help_about,
            R.id.help_support,
            R.id.help_tutorial
        };

        for (final int k : keyIds) {
            final View v = findViewById(k);
            v.setOnClickListener(listener);
        }
    }

    @Override
    protected void onDestroy() {
        if (destroyed) return;
        else    destroyed = true;

        super.onDestroy();
    }

    /**
     * Static entry point that lets HelpClickListener reach the private openScreen.
     */
    public static final void dispatchClick(HelpActivity ref, int action) {
        ref.openScreen(action);
    }
}
