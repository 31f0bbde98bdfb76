/*
 * Gives each string name a fixed int, all sharing the upper half 0x7f11, with no duplicates.
 * Inline values are constants copied into calling code. The blank finals get their numbers from
 * the static block on first initialization, so callers read them at run time. Values rise in
 * declaration order.
 */
package app.resources;

public final class StringRes
{
	public static final int abc_action_bar_home_description = 0x7f110000;
	/**
	 * Blank final set to 0x7f110001 in the static block, between the inline 0x00 above and 0x02
	 * below.
	 */
	public static final int abc_action_bar_up_description;
	public static final int abc_action_menu_overflow_description = 0x7f110002;
	public static final int abc_action_mode_done = 0x7f110003;
	public static final int abc_activity_chooser_view_see_all = 0x7f110004;
	public static final int abc_activitychooserview_choose_application = 0x7f110005;
	public static final int abc_capital_off = 0x7f110006;
	public static final int abc_capital_on = 0x7f110007;
	/**
	 * Ten consecutive blank finals covering 0x08 through 0x11, all filled in by the static block.
	 */
	public static final int abc_menu_alt_shortcut_label;
	public static final int abc_menu_ctrl_shortcut_label;
	public static final int abc_menu_delete_shortcut_label;
	public static final int abc_menu_enter_shortcut_label;
	public static final int abc_menu_function_shortcut_label;
	public static final int abc_menu_meta_shortcut_label;
	public static final int abc_menu_shift_shortcut_label;
	public static final int abc_menu_space_shortcut_label;
	public static final int abc_menu_sym_shortcut_label;
	public static final int abc_prepend_shortcut_label;
	public static final int abc_search_hint = 0x7f110012;
	public static final int abc_searchview_description_clear = 0x7f110013;
	public static final int abc_searchview_description_query = 0x7f110014;
	public static final int abc_searchview_description_search;
	public static final int abc_searchview_description_submit = 0x7f110016;
	public static final int abc_searchview_description_voice = 0x7f110017;
	public static final int abc_shareactionprovider_share_with = 0x7f110018;
	public static final int abc_shareactionprovider_share_with_application = 0x7f110019;
	public static final int abc_toolbar_collapse_description = 0x7f11001a;
	/**
	 * After the unbroken run 0x7f110000–0x7f11001a, the last two values jump to 0x567 and 0x5e6.
	 */
	public static final int search_menu_title = 0x7f110567;
	public static final int status_bar_notification_info_overflow = 0x7f1105e6;
	
	/**
	 * Runs once on first initialization; reads of the blank finals trigger it, while the inline
	 * constants do not.
	 */
	static
	{
		abc_action_bar_up_description = 0x7f110001;
		abc_menu_alt_shortcut_label = 0x7f110008;
		abc_menu_ctrl_shortcut_label = 0x7f110009;
		abc_menu_delete_shortcut_label = 0x7f11000a;
		abc_menu_enter_shortcut_label = 0x7f11000b;
		abc_menu_function_shortcut_label = 0x7f11000c;
		abc_menu_meta_shortcut_label = 0x7f11000d;
		abc_menu_shift_shortcut_label = 0x7f11000e;
		abc_menu_space_shortcut_label = 0x7f11000f;
		abc_menu_sym_shortcut_label = 0x7f110010;
		abc_prepend_shortcut_label = 0x7f110011;
		// 0x15 fills the single slot between the inline 0x14 and 0x16.
		abc_searchview_description_search = 0x7f110015;
	}
}
