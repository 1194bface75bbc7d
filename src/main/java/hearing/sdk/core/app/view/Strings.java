/*
 * Hands the view library the app's six hearing-level label resources, from normal to profound,
 * under fixed names in the library's own package, so its chart code can show each level's label.
 */
package hearing.sdk.core.app.view;

import com.beldero.hear.app.odm.mocrox.apolloha01.R;

/**
 * String resource ids that the view library reads (the hearing-level labels of the chart).
 */
public final class Strings {

    public static final int level_normal = R.string.level_normal;
    public static final int level_mild = R.string.level_mild;
    public static final int level_moderate = R.string.level_moderate;
    public static final int level_moderate_severe = R.string.level_moderate_severe;
    public static final int level_severe = R.string.level_severe;
    public static final int level_profound = R.string.level_profound;

    private Strings() {
    }
}
