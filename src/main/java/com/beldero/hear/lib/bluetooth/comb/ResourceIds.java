/*
 * Integer constants holding fixed string resource ids for this package. AuthFlowTask passes two of
 * them to the controller's showToast when an info or license request times out. Because they are
 * literals, they match the strings only while the packaged resources keep the same ids.
 */
package com.beldero.hear.lib.bluetooth.comb;

/**
 * Holds only static constants, and each inline comment repeats its literal value.
 */
public final class ResourceIds
{
    public static final int abc_action_bar_home_description = /* 2131492864 */ 2131492864;
    public static final int abc_action_bar_up_description = /* 2131492865 */ 2131492865;
    public static final int abc_action_menu_overflow_description = /* 2131492866 */ 2131492866;
    public static final int abc_action_mode_done = /* 2131492867 */ 2131492867;
    public static final int abc_activity_chooser_view_see_all = /* 2131492868 */ 2131492868;
    public static final int abc_activitychooserview_choose_application = /* 2131492869 */ 2131492869;
    public static final int abc_capital_off = /* 2131492870 */ 2131492870;
    public static final int abc_capital_on = /* 2131492871 */ 2131492871;
    public static final int abc_search_hint = /* 2131492894 */ 2131492894;
    public static final int abc_searchview_description_clear = /* 2131492895 */ 2131492895;
    public static final int abc_searchview_description_query = /* 2131492896 */ 2131492896;
    public static final int abc_searchview_description_search = /* 2131492897 */ 2131492897;
    public static final int abc_searchview_description_submit = /* 2131492898 */ 2131492898;
    public static final int abc_searchview_description_voice = /* 2131492899 */ 2131492899;
    public static final int abc_shareactionprovider_share_with = /* 2131492900 */ 2131492900;
    public static final int abc_shareactionprovider_share_with_application = /* 2131492901 */ 2131492901;
    public static final int abc_toolbar_collapse_description = /* 2131492902 */ 2131492902;
    public static final int app_name = /* 2131492912 */ 2131492912;
    public static final int prompt_request_info_fail = /* 2131492980 */ 2131492980;
    /**
     * Shown when the -6 (Get-Info) reply arrives flagged as timed out.
     */
    public static final int prompt_request_info_timeout = /* 2131492981 */ 2131492981;
    public static final int prompt_request_license_fail = /* 2131492982 */ 2131492982;
    /**
     * Shown when the -7 (Get-license) reply arrives flagged as timed out.
     */
    public static final int prompt_request_license_timeout = /* 2131492983 */ 2131492983;
    public static final int status_bar_notification_info_overflow = /* 2131492992 */ 2131492992;
}
