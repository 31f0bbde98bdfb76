/*
 * Gives each drawable name a fixed int, all sharing the upper half 0x7f08, with no two fields
 * holding the same value. Some fields get their value in the declaration and the rest are blank
 * finals filled in by the static block below. Declaration order follows value order across both
 * kinds, so the numbering can be read top to bottom. Callers only ever read these values through
 * the class name, since nothing is instance state.
 */
package app.resources;

/**
 * Being final and holding only static fields, the class is used purely as a namespace for these
 * constants and is never extended.
 */
public final class DrawableRes
{
	/**
	 * Blank final with no initializer, so it is not a constant expression: each read is a real
	 * field access that first forces this class to initialize and gets 0x7f080008 from the static
	 * block. Because of this it cannot appear as a switch case label or an annotation element
	 * value, unlike the fields assigned inline.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha;
	/**
	 * As a constant variable, 0x7f080009 is inlined into every class that reads it, so changing it
	 * here leaves already-built callers on the old number until they are recompiled. Fields
	 * assigned in the static block do not have this problem.
	 */
	public static final int abc_action_bar_item_background_material = 0x7f080009;
	public static final int abc_btn_borderless_material;
	public static final int abc_btn_check_material;
	public static final int abc_btn_check_material_anim;
	/**
	 * The low halves run on without gaps: 0x0c is taken by abc_btn_check_material_anim in the
	 * static block, then 0x0d and 0x0e here. A new value must not reuse any number already
	 * assigned in either place.
	 */
	public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000d;
	public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000e;
	public static final int abc_btn_colored_material;
	public static final int abc_btn_default_mtrl_shape;
	public static final int abc_btn_radio_material;
	public static final int abc_btn_radio_material_anim;
	public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080013;
	public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080014;
	public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080015;
	public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080016;
	public static final int abc_cab_background_internal_bg;
	public static final int abc_cab_background_top_material;
	public static final int abc_cab_background_top_mtrl_alpha;
	public static final int abc_control_background_material = 0x7f08001a;
	public static final int abc_dialog_material_background;
	public static final int abc_edit_text_material;
	public static final int abc_ic_ab_back_material;
	public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001e;
	public static final int abc_ic_clear_material = 0x7f08001f;
	public static final int abc_ic_commit_search_api_mtrl_alpha;
	public static final int abc_ic_go_search_api_material = 0x7f080021;
	public static final int abc_ic_menu_copy_mtrl_am_alpha;
	public static final int abc_ic_menu_cut_mtrl_alpha;
	public static final int abc_ic_menu_overflow_material = 0x7f080024;
	public static final int abc_ic_menu_paste_mtrl_am_alpha;
	public static final int abc_ic_menu_selectall_mtrl_alpha;
	public static final int abc_ic_menu_share_mtrl_alpha;
	public static final int abc_ic_search_api_material = 0x7f080028;
	public static final int abc_ic_star_black_16dp = 0x7f080029;
	public static final int abc_ic_star_black_36dp = 0x7f08002a;
	public static final int abc_ic_star_black_48dp = 0x7f08002b;
	public static final int abc_ic_star_half_black_16dp = 0x7f08002c;
	public static final int abc_ic_star_half_black_36dp = 0x7f08002d;
	public static final int abc_ic_star_half_black_48dp = 0x7f08002e;
	public static final int abc_ic_voice_search_api_material = 0x7f08002f;
	public static final int abc_item_background_holo_dark = 0x7f080030;
	public static final int abc_item_background_holo_light = 0x7f080031;
	public static final int abc_list_divider_material = 0x7f080032;
	public static final int abc_list_divider_mtrl_alpha;
	public static final int abc_list_focused_holo = 0x7f080034;
	public static final int abc_list_longpressed_holo = 0x7f080035;
	public static final int abc_list_pressed_holo_dark = 0x7f080036;
	public static final int abc_list_pressed_holo_light = 0x7f080037;
	public static final int abc_list_selector_background_transition_holo_dark = 0x7f080038;
	public static final int abc_list_selector_background_transition_holo_light = 0x7f080039;
	public static final int abc_list_selector_disabled_holo_dark = 0x7f08003a;
	public static final int abc_list_selector_disabled_holo_light = 0x7f08003b;
	public static final int abc_list_selector_holo_dark = 0x7f08003c;
	public static final int abc_list_selector_holo_light = 0x7f08003d;
	public static final int abc_menu_hardkey_panel_mtrl_mult;
	public static final int abc_popup_background_mtrl_mult;
	public static final int abc_ratingbar_indicator_material;
	public static final int abc_ratingbar_material;
	public static final int abc_ratingbar_small_material;
	public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080043;
	public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080044;
	public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080045;
	public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080046;
	public static final int abc_scrubber_track_mtrl_alpha = 0x7f080047;
	public static final int abc_seekbar_thumb_material;
	public static final int abc_seekbar_tick_mark_material;
	public static final int abc_seekbar_track_material;
	public static final int abc_spinner_mtrl_am_alpha;
	public static final int abc_spinner_textfield_background_material;
	public static final int abc_switch_thumb_material;
	public static final int abc_switch_track_mtrl_alpha;
	public static final int abc_tab_indicator_material;
	public static final int abc_tab_indicator_mtrl_alpha = 0x7f080050;
	public static final int abc_text_cursor_material;
	public static final int abc_text_select_handle_left_mtrl_dark;
	public static final int abc_text_select_handle_left_mtrl_light;
	public static final int abc_text_select_handle_middle_mtrl_dark;
	public static final int abc_text_select_handle_middle_mtrl_light;
	public static final int abc_text_select_handle_right_mtrl_dark;
	public static final int abc_text_select_handle_right_mtrl_light;
	public static final int abc_textfield_activated_mtrl_alpha;
	public static final int abc_textfield_default_mtrl_alpha;
	public static final int abc_textfield_search_activated_mtrl_alpha;
	public static final int abc_textfield_search_default_mtrl_alpha;
	public static final int abc_textfield_search_material;
	/**
	 * Ends the unbroken run from 0x7f080008 to 0x7f08005d; every value in that range belongs to
	 * exactly one field, whether set inline or in the static block.
	 */
	public static final int abc_vector_test = 0x7f08005d;
	/**
	 * Numbering jumps from 0x5d to 0x77, so 0x5e through 0x76 are unused by this class. The btn_
	 * fields then take 0x77 through 0x7e in order.
	 */
	public static final int btn_checkbox_checked_mtrl = 0x7f080077;
	public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080078;
	public static final int btn_checkbox_unchecked_mtrl = 0x7f080079;
	public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f08007a;
	public static final int btn_radio_off_mtrl = 0x7f08007b;
	public static final int btn_radio_off_to_on_mtrl_animation = 0x7f08007c;
	public static final int btn_radio_on_mtrl = 0x7f08007d;
	public static final int btn_radio_on_to_off_mtrl_animation = 0x7f08007e;
	/**
	 * Continues at 0x1d2 after the btn_ run; the notification fields are all constant variables
	 * assigned inline.
	 */
	public static final int notification_action_background = 0x7f0801d2;
	public static final int notification_bg = 0x7f0801d3;
	public static final int notification_bg_low = 0x7f0801d4;
	public static final int notification_bg_low_normal = 0x7f0801d5;
	public static final int notification_bg_low_pressed = 0x7f0801d6;
	public static final int notification_bg_normal = 0x7f0801d7;
	public static final int notification_bg_normal_pressed = 0x7f0801d8;
	public static final int notification_icon_background = 0x7f0801d9;
	/**
	 * Skips 0x1da, since the previous field holds 0x1d9 and this one 0x1db; no field in this class
	 * uses 0x7f0801da.
	 */
	public static final int notification_template_icon_bg = 0x7f0801db;
	public static final int notification_template_icon_low_bg = 0x7f0801dc;
	public static final int notification_tile_bg = 0x7f0801dd;
	public static final int notify_panel_notification_icon_bg = 0x7f0801de;
	/**
	 * 0x223 and 0x224 are the two highest values in this class.
	 */
	public static final int tooltip_frame_dark = 0x7f080223;
	public static final int tooltip_frame_light = 0x7f080224;
	
	/**
	 * Runs once, when the class is first initialized, before any blank final above can be read.
	 * Each blank final must be assigned exactly once here or the class will not compile. The order
	 * of the assignments does not matter because nothing in this block reads them.
	 */
	static
	{
		// 0x7f080008 is the lowest value in the class, one below
		// abc_action_bar_item_background_material's 0x7f080009.
		abc_ab_share_pack_mtrl_alpha = 0x7f080008;
		abc_btn_borderless_material = 0x7f08000a;
		abc_btn_check_material = 0x7f08000b;
		abc_btn_check_material_anim = 0x7f08000c;
		abc_btn_colored_material = 0x7f08000f;
		abc_btn_default_mtrl_shape = 0x7f080010;
		abc_btn_radio_material = 0x7f080011;
		abc_btn_radio_material_anim = 0x7f080012;
		abc_cab_background_internal_bg = 0x7f080017;
		abc_cab_background_top_material = 0x7f080018;
		abc_cab_background_top_mtrl_alpha = 0x7f080019;
		abc_dialog_material_background = 0x7f08001b;
		abc_edit_text_material = 0x7f08001c;
		abc_ic_ab_back_material = 0x7f08001d;
		abc_ic_commit_search_api_mtrl_alpha = 0x7f080020;
		abc_ic_menu_copy_mtrl_am_alpha = 0x7f080022;
		abc_ic_menu_cut_mtrl_alpha = 0x7f080023;
		abc_ic_menu_paste_mtrl_am_alpha = 0x7f080025;
		abc_ic_menu_selectall_mtrl_alpha = 0x7f080026;
		abc_ic_menu_share_mtrl_alpha = 0x7f080027;
		abc_list_divider_mtrl_alpha = 0x7f080033;
		abc_menu_hardkey_panel_mtrl_mult = 0x7f08003e;
		abc_popup_background_mtrl_mult = 0x7f08003f;
		abc_ratingbar_indicator_material = 0x7f080040;
		abc_ratingbar_material = 0x7f080041;
		abc_ratingbar_small_material = 0x7f080042;
		abc_seekbar_thumb_material = 0x7f080048;
		abc_seekbar_tick_mark_material = 0x7f080049;
		abc_seekbar_track_material = 0x7f08004a;
		abc_spinner_mtrl_am_alpha = 0x7f08004b;
		abc_spinner_textfield_background_material = 0x7f08004c;
		abc_switch_thumb_material = 0x7f08004d;
		abc_switch_track_mtrl_alpha = 0x7f08004e;
		abc_tab_indicator_material = 0x7f08004f;
		abc_text_cursor_material = 0x7f080051;
		abc_text_select_handle_left_mtrl_dark = 0x7f080052;
		abc_text_select_handle_left_mtrl_light = 0x7f080053;
		abc_text_select_handle_middle_mtrl_dark = 0x7f080054;
		abc_text_select_handle_middle_mtrl_light = 0x7f080055;
		abc_text_select_handle_right_mtrl_dark = 0x7f080056;
		abc_text_select_handle_right_mtrl_light = 0x7f080057;
		abc_textfield_activated_mtrl_alpha = 0x7f080058;
		abc_textfield_default_mtrl_alpha = 0x7f080059;
		abc_textfield_search_activated_mtrl_alpha = 0x7f08005a;
		abc_textfield_search_default_mtrl_alpha = 0x7f08005b;
		// Last static assignment at 0x5c, directly below abc_vector_test's inline 0x5d, which
		// closes the contiguous run.
		abc_textfield_search_material = 0x7f08005c;
	}
}
