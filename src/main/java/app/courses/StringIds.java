/*
 * Re-exposes string resource ids from the generated R.string class as constants with the same
 * names, so code can refer to them through this holder. Each field is only an alias: resolving it
 * with Resources.getString gives the same text as the matching R.string id. The class holds no
 * state and no logic.
 */
package app.courses;

import com.ralritec.R;

/**
 * The class is final and has only static fields, so it is used without instances and cannot be
 * extended.
 */
public final class StringIds {

    /**
     * The abc_ fields cover action bar, action mode, activity chooser, menu shortcut, search view,
     * share provider and toolbar labels, each equal to the R.string id of the same name.
     */
    public static final int abc_action_bar_home_description = R.string.abc_action_bar_home_description;
    public static final int abc_action_bar_up_description = R.string.abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = R.string.abc_action_menu_overflow_description;
    public static final int abc_action_mode_done = R.string.abc_action_mode_done;
    public static final int abc_activity_chooser_view_see_all = R.string.abc_activity_chooser_view_see_all;
    public static final int abc_activitychooserview_choose_application = R.string.abc_activitychooserview_choose_application;
    public static final int abc_capital_off = R.string.abc_capital_off;
    public static final int abc_capital_on = R.string.abc_capital_on;
    public static final int abc_menu_alt_shortcut_label = R.string.abc_menu_alt_shortcut_label;
    public static final int abc_menu_ctrl_shortcut_label = R.string.abc_menu_ctrl_shortcut_label;
    public static final int abc_menu_delete_shortcut_label = R.string.abc_menu_delete_shortcut_label;
    public static final int abc_menu_enter_shortcut_label = R.string.abc_menu_enter_shortcut_label;
    public static final int abc_menu_function_shortcut_label = R.string.abc_menu_function_shortcut_label;
    public static final int abc_menu_meta_shortcut_label = R.string.abc_menu_meta_shortcut_label;
    public static final int abc_menu_shift_shortcut_label = R.string.abc_menu_shift_shortcut_label;
    public static final int abc_menu_space_shortcut_label = R.string.abc_menu_space_shortcut_label;
    public static final int abc_menu_sym_shortcut_label = R.string.abc_menu_sym_shortcut_label;
    public static final int abc_prepend_shortcut_label = R.string.abc_prepend_shortcut_label;
    public static final int abc_search_hint = R.string.abc_search_hint;
    public static final int abc_searchview_description_clear = R.string.abc_searchview_description_clear;
    public static final int abc_searchview_description_query = R.string.abc_searchview_description_query;
    public static final int abc_searchview_description_search = R.string.abc_searchview_description_search;
    public static final int abc_searchview_description_submit = R.string.abc_searchview_description_submit;
    public static final int abc_searchview_description_voice = R.string.abc_searchview_description_voice;
    public static final int abc_shareactionprovider_share_with = R.string.abc_shareactionprovider_share_with;
    public static final int abc_shareactionprovider_share_with_application = R.string.abc_shareactionprovider_share_with_application;
    public static final int abc_toolbar_collapse_description = R.string.abc_toolbar_collapse_description;

    /**
     * Holds only the resource id; the text itself is defined in the string resources, so changing
     * it needs no change here.
     */
    public static final int service_host = R.string.service_host;

    /**
     * This send-button id sits apart from the other messenger_ ids near the end; the order and
     * grouping of fields have no effect on their values.
     */
    public static final int messenger_send_button_text = R.string.messenger_send_button_text;

    /**
     * app_name, search_menu_title and status_bar_notification_info_overflow are plain aliases like
     * the rest.
     */
    public static final int app_name = R.string.app_name;
    public static final int search_menu_title = R.string.search_menu_title;
    public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;

    /**
     * duration_format and duration_format_hour below are separate ids, and which one to use is
     * decided by the caller.
     */
    public static final int duration_format = R.string.duration_format;
    /**
     * The com_facebook_ ids continue over several blocks below; the blank lines between blocks
     * change nothing.
     */
    public static final int com_facebook_send_button_text = R.string.com_facebook_send_button_text;
    public static final int com_facebook_share_button_text = R.string.com_facebook_share_button_text;
    public static final int com_facebook_smart_device_instructions_or = R.string.com_facebook_smart_device_instructions_or;
    public static final int com_facebook_loading = R.string.com_facebook_loading;
    public static final int com_facebook_like_button_liked = R.string.com_facebook_like_button_liked;
    public static final int com_facebook_like_button_not_liked = R.string.com_facebook_like_button_not_liked;
    public static final int com_facebook_smart_device_instructions = R.string.com_facebook_smart_device_instructions;





    /**
     * Login-view, image-download and internet-permission message ids, each aliasing the R.string
     * entry of the same name.
     */
    public static final int com_facebook_loginview_logged_in_using_facebook = R.string.com_facebook_loginview_logged_in_using_facebook;
    public static final int com_facebook_image_download_unknown_error = R.string.com_facebook_image_download_unknown_error;
    public static final int com_facebook_internet_permission_error_message = R.string.com_facebook_internet_permission_error_message;
    public static final int com_facebook_internet_permission_error_title = R.string.com_facebook_internet_permission_error_title;

    public static final int com_facebook_device_auth_instructions = R.string.com_facebook_device_auth_instructions;


    /**
     * Tooltip, smart-login confirmation and login-view button and action ids.
     */
    public static final int com_facebook_tooltip_default = R.string.com_facebook_tooltip_default;
    public static final int com_facebook_smart_login_confirmation_title = R.string.com_facebook_smart_login_confirmation_title;
    public static final int com_facebook_smart_login_confirmation_continue_as = R.string.com_facebook_smart_login_confirmation_continue_as;
    public static final int com_facebook_smart_login_confirmation_cancel = R.string.com_facebook_smart_login_confirmation_cancel;
    public static final int com_facebook_loginview_log_in_button = R.string.com_facebook_loginview_log_in_button;
    public static final int com_facebook_loginview_log_in_button_continue = R.string.com_facebook_loginview_log_in_button_continue;
    public static final int com_facebook_loginview_log_in_button_long = R.string.com_facebook_loginview_log_in_button_long;
    public static final int com_facebook_loginview_logged_in_as = R.string.com_facebook_loginview_logged_in_as;
    public static final int com_facebook_loginview_log_out_button = R.string.com_facebook_loginview_log_out_button;
    public static final int com_facebook_loginview_cancel_action = R.string.com_facebook_loginview_cancel_action;
    public static final int com_facebook_loginview_log_out_action = R.string.com_facebook_loginview_log_out_action;

    /**
     * Format ids for dates and durations; formatting with them happens in the callers, not here.
     */
    public static final int date_format_day = R.string.date_format_day;
    public static final int date_format_now = R.string.date_format_now;
    public static final int duration_format_hour = R.string.duration_format_hour;
    /**
     * The error_ ids are named for name, email, password and password-copy checks; this class only
     * supplies their ids.
     */
    public static final int error_name_required = R.string.error_name_required;
    public static final int error_name_invalid = R.string.error_name_invalid;
    public static final int error_email_required = R.string.error_email_required;
    public static final int error_email_invalid = R.string.error_email_invalid;
    public static final int error_password_required = R.string.error_password_required;
    public static final int error_password_invalid = R.string.error_password_invalid;
    public static final int error_password_copy_invalid = R.string.error_password_copy_invalid;

    public static final int messenger_group_name_others = R.string.messenger_group_name_others;
    /**
     * The right-hand side must match the resource name exactly as spelled, or the class fails to
     * compile.
     */
    public static final int messenger_name_of_conversation_without_partisipants = R.string.messenger_name_of_conversation_without_partisipants;
    /**
     * The quiz shortcut title id, aliased like every other field.
     */
    public static final int quiz_shortcut_title = R.string.quiz_shortcut_title;
}
