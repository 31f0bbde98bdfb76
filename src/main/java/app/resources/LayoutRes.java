/*
 * Gives each layout name a fixed int, all sharing the upper half 0x7f0c, with no value repeated.
 * As with the drawable table, some values are inline constants that callers copy at build time,
 * and the others are blank finals set by the static block when the class first initializes.
 * Declaration order matches ascending value.
 */
package app.resources;

public final class LayoutRes
{
	/**
	 * Blank final taking 0x7f0c0000, the lowest value here, from the static block. Reading it
	 * therefore triggers class initialization, and it cannot serve as a switch case label.
	 */
	public static final int abc_action_bar_title_item;
	public static final int abc_action_bar_up_container = 0x7f0c0001;
	public static final int abc_action_menu_item_layout;
	public static final int abc_action_menu_layout;
	public static final int abc_action_mode_bar = 0x7f0c0004;
	public static final int abc_action_mode_close_item_material;
	public static final int abc_activity_chooser_view = 0x7f0c0006;
	public static final int abc_activity_chooser_view_list_item = 0x7f0c0007;
	public static final int abc_alert_dialog_button_bar_material = 0x7f0c0008;
	public static final int abc_alert_dialog_material = 0x7f0c0009;
	public static final int abc_alert_dialog_title_material = 0x7f0c000a;
	public static final int abc_cascading_menu_item_layout;
	public static final int abc_dialog_title_material;
	public static final int abc_expanded_menu_layout;
	public static final int abc_list_menu_item_checkbox;
	public static final int abc_list_menu_item_icon;
	public static final int abc_list_menu_item_layout;
	public static final int abc_list_menu_item_radio;
	public static final int abc_popup_menu_header_item_layout;
	public static final int abc_popup_menu_item_layout;
	/**
	 * Inline 0x14 sits between the static-block runs 0x0b–0x13 and 0x15–0x19; values 0x00 through
	 * 0x1b are all used.
	 */
	public static final int abc_screen_content_include = 0x7f0c0014;
	public static final int abc_screen_simple;
	public static final int abc_screen_simple_overlay_action_mode;
	public static final int abc_screen_toolbar;
	public static final int abc_search_dropdown_item_icons_2line;
	public static final int abc_search_view;
	public static final int abc_select_dialog_material = 0x7f0c001a;
	public static final int abc_tooltip;
	/**
	 * Numbering jumps from 0x1b to 0x33, so 0x1c–0x32 belong to no field here.
	 */
	public static final int custom_dialog = 0x7f0c0033;
	/**
	 * Later values come in small clusters: 0x129–0x12a, 0x131–0x132, 0x136–0x137, then
	 * 0x145–0x148.
	 */
	public static final int notification_action = 0x7f0c0129;
	public static final int notification_action_tombstone = 0x7f0c012a;
	public static final int notification_template_custom_big = 0x7f0c0131;
	public static final int notification_template_icon_group = 0x7f0c0132;
	public static final int notification_template_part_chronometer = 0x7f0c0136;
	public static final int notification_template_part_time = 0x7f0c0137;
	public static final int select_dialog_item_material = 0x7f0c0145;
	public static final int select_dialog_multichoice_material = 0x7f0c0146;
	public static final int select_dialog_singlechoice_material = 0x7f0c0147;
	/**
	 * The only blank final outside the low run: the static block gives it 0x7f0c0148, one above
	 * select_dialog_singlechoice_material's 0x147.
	 */
	public static final int support_simple_spinner_dropdown_item;

	/**
	 * Runs once on first use of the class; each blank final above must be assigned here exactly
	 * once or the class fails to compile.
	 */
	static
	{
		abc_action_bar_title_item = 0x7f0c0000;
		abc_action_menu_item_layout = 0x7f0c0002;
		abc_action_menu_layout = 0x7f0c0003;
		abc_action_mode_close_item_material = 0x7f0c0005;
		abc_cascading_menu_item_layout = 0x7f0c000b;
		abc_dialog_title_material = 0x7f0c000c;
		abc_expanded_menu_layout = 0x7f0c000d;
		abc_list_menu_item_checkbox = 0x7f0c000e;
		abc_list_menu_item_icon = 0x7f0c000f;
		abc_list_menu_item_layout = 0x7f0c0010;
		abc_list_menu_item_radio = 0x7f0c0011;
		abc_popup_menu_header_item_layout = 0x7f0c0012;
		abc_popup_menu_item_layout = 0x7f0c0013;
		abc_screen_simple = 0x7f0c0015;
		abc_screen_simple_overlay_action_mode = 0x7f0c0016;
		abc_screen_toolbar = 0x7f0c0017;
		abc_search_dropdown_item_icons_2line = 0x7f0c0018;
		abc_search_view = 0x7f0c0019;
		abc_tooltip = 0x7f0c001b;
		support_simple_spinner_dropdown_item = 0x7f0c0148;
	}
}
