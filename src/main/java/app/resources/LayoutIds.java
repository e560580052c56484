/*
 * Holds a fixed table of named int constants in a final class, with no methods or state. Callers
 * read the fields directly. Because these are compile-time constants, their values are copied into
 * each class that uses them, so a changed number only takes effect once those classes are
 * recompiled.
 */
package app.resources;

public final class LayoutIds
{
	/**
	 * Values here are distinct, rise with declaration order and lie below every value in
	 * StringIds, so both sets can share switch case labels without clashing. The first 28 names
	 * run without gaps from 2131427328 to 2131427355; after that the numbers skip, for example
	 * from 2131427355 to 2131427382 at custom_dialog.
	 */
	public static final int
		abc_action_bar_title_item = 2131427328,
        abc_action_bar_up_container = 2131427329,
        abc_action_menu_item_layout = 2131427330,
        abc_action_menu_layout = 2131427331,
        abc_action_mode_bar = 2131427332,
        abc_action_mode_close_item_material = 2131427333,
        abc_activity_chooser_view = 2131427334,
        abc_activity_chooser_view_list_item = 2131427335,
        abc_alert_dialog_button_bar_material = 2131427336,
        abc_alert_dialog_material = 2131427337,
        abc_alert_dialog_title_material = 2131427338,
        abc_cascading_menu_item_layout = 2131427339,
        abc_dialog_title_material = 2131427340,
        abc_expanded_menu_layout = 2131427341,
        abc_list_menu_item_checkbox = 2131427342,
        abc_list_menu_item_icon = 2131427343,
        abc_list_menu_item_layout = 2131427344,
        abc_list_menu_item_radio = 2131427345,
        abc_popup_menu_header_item_layout = 2131427346,
        abc_popup_menu_item_layout = 2131427347,
        abc_screen_content_include = 2131427348,
        abc_screen_simple = 2131427349,
        abc_screen_simple_overlay_action_mode = 2131427350,
        abc_screen_toolbar = 2131427351,
        abc_search_dropdown_item_icons_2line = 2131427352,
        abc_search_view = 2131427353,
        abc_select_dialog_material = 2131427354,
        abc_tooltip = 2131427355,
		custom_dialog = 2131427382,
		notification_action = 2131427544,
		notification_action_tombstone = 2131427545,
		notification_template_custom_big = 2131427552,
		notification_template_icon_group = 2131427553,
		notification_template_part_chronometer = 2131427557,
		notification_template_part_time = 2131427558,
		select_dialog_item_material = 2131427566,
		select_dialog_multichoice_material = 2131427567,
		select_dialog_singlechoice_material = 2131427568,
		support_simple_spinner_dropdown_item = 2131427574;
}
