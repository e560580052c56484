/*
 * Holds a second table of named int constants, read directly by callers and, as compile-time
 * constants, inlined into them when they are compiled.
 */
package app.resources;

public final class StringIds
{
	/**
	 * All values here are distinct and sit above every value in LayoutIds; the first 27 run from
	 * 2131755011 to 2131755037 without a gap. The last two break the ascending order, since
	 * search_menu_title at 2131755534 is lower than the status_bar entry before it, so code must
	 * not assume declaration order matches numeric order.
	 */
	public static final int
		abc_action_bar_home_description = 2131755011,
		abc_action_bar_up_description = 2131755012,
		abc_action_menu_overflow_description = 2131755013,
		abc_action_mode_done = 2131755014,
		abc_activity_chooser_view_see_all = 2131755015,
		abc_activitychooserview_choose_application = 2131755016,
        abc_capital_off = 2131755017,
        abc_capital_on = 2131755018,
        abc_menu_alt_shortcut_label = 2131755019,
        abc_menu_ctrl_shortcut_label = 2131755020,
        abc_menu_delete_shortcut_label = 2131755021,
        abc_menu_enter_shortcut_label = 2131755022,
        abc_menu_function_shortcut_label = 2131755023,
        abc_menu_meta_shortcut_label = 2131755024,
        abc_menu_shift_shortcut_label = 2131755025,
        abc_menu_space_shortcut_label = 2131755026,
        abc_menu_sym_shortcut_label = 2131755027,
        abc_prepend_shortcut_label = 2131755028,
        abc_search_hint = 2131755029,
        abc_searchview_description_clear = 2131755030,
        abc_searchview_description_query = 2131755031,
        abc_searchview_description_search = 2131755032,
        abc_searchview_description_submit = 2131755033,
        abc_searchview_description_voice = 2131755034,
        abc_shareactionprovider_share_with = 2131755035,
        abc_shareactionprovider_share_with_application = 2131755036,
        abc_toolbar_collapse_description = 2131755037,
		status_bar_notification_info_overflow = 2131755540,
		search_menu_title = 2131755534;
}
