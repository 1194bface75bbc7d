/*
 * Gives the view library this app's chart text size resource under a fixed name.
 */
package hearing.sdk.core.app.view;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

/**
 * Dimension resource ids that the view library reads.
 */
public final class Dimens {

    public static final int hear_view_text_size = R.dimen.hear_view_text_size;

    private Dimens() {
    }
}
