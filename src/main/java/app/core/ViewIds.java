package app.core;

import world.prima.vpn.android.pro.R;

/**
 * The ids of the views that the screens look up, one constant per view, equal to its R.id.
 */
public final class ViewIds {
    public static final int autoRenew_icon = R.id.autoRenew_icon;
    public static final int bottom_logo_layout = R.id.bottom_logo_layout;
    public static final int bottom_space = R.id.bottom_space;
    public static final int btn_login = R.id.btn_login;
    public static final int btn_register = R.id.btn_register;
    public static final int btn_share_friends = R.id.btn_share_friends;
    public static final int btn_to_facebook = R.id.btn_to_facebook;
    public static final int check_update = R.id.check_update;
    public static final int cl_plan_b_layout = R.id.cl_plan_b_layout;
    public static final int click_copy_gid = R.id.click_copy_gid;
    public static final int close_update_tip = R.id.close_update_tip;
    public static final int current_line = R.id.current_line;
    public static final int cv_b_channel_select = R.id.cv_b_channel_select;
    public static final int debug = R.id.debug;
    public static final int drawer_slide_layout = R.id.drawer_slide_layout;
    public static final int error = R.id.error;
    public static final int fl_show_progress = R.id.fl_show_progress;
    public static final int frag_login_root = R.id.frag_login_root;
    public static final int go_purchase = R.id.go_purchase;
    public static final int guide_bottom_layout = R.id.guide_bottom_layout;
    public static final int home_drawer_layout = R.id.home_drawer_layout;
    public static final int home_toolbar = R.id.home_toolbar;
    public static final int im_login_back_icon = R.id.im_login_back_icon;
    public static final int im_pw_show_hide_icon = R.id.im_pw_show_hide_icon;
    public static final int info = R.id.info;
    public static final int init_flash_progress = R.id.init_flash_progress;
    public static final int iv1 = R.id.iv1;
    public static final int iv2 = R.id.iv2;
    public static final int iv3 = R.id.iv3;
    public static final int iv4 = R.id.iv4;
    public static final int iv_platinum_detail = R.id.iv_platinum_detail;
    public static final int iv_standard_detail = R.id.iv_standard_detail;
    public static final int ll_share_people_list = R.id.ll_share_people_list;
    public static final int ll_user_login_root = R.id.ll_user_login_root;
    public static final int ll_user_register_root = R.id.ll_user_register_root;
    public static final int log_mode = R.id.log_mode;
    public static final int ly_down_software = R.id.ly_down_software;
    public static final int menu_version = R.id.menu_version;
    public static final int menu_version_upgrade = R.id.menu_version_upgrade;
    public static final int ps = R.id.ps;
    public static final int rc_purchase_b_list = R.id.rc_purchase_b_list;
    public static final int rcv_recommended_list = R.id.rcv_recommended_list;
    public static final int recommend_page_toolbar = R.id.recommend_page_toolbar;
    public static final int recommend_root = R.id.recommend_root;
    public static final int recommended_awards = R.id.recommended_awards;
    public static final int refresh_channel_list = R.id.refresh_channel_list;
    public static final int remind_red = R.id.remind_red;
    public static final int rl_dis_conn = R.id.rl_dis_conn;
    public static final int rl_home_group = R.id.rl_home_group;
    public static final int select_line = R.id.select_line;
    public static final int showLog = R.id.showLog;
    public static final int srl_purchase_b = R.id.srl_purchase_b;
    public static final int tbar_purchase_b = R.id.tbar_purchase_b;
    public static final int tie_login_password = R.id.tie_login_password;
    public static final int tie_login_username = R.id.tie_login_username;
    public static final int tie_register_password = R.id.tie_register_password;
    public static final int tie_register_username = R.id.tie_register_username;
    public static final int til_login_name = R.id.til_login_name;
    public static final int til_login_password = R.id.til_login_password;
    public static final int til_register_name = R.id.til_register_name;
    public static final int til_register_password = R.id.til_register_password;
    public static final int top_logo_layout = R.id.top_logo_layout;
    public static final int trace = R.id.trace;
    public static final int tv_given_days = R.id.tv_given_days;
    public static final int tv_login_account = R.id.tv_login_account;
    public static final int tv_password_show = R.id.tv_password_show;
    public static final int tv_platinum_member = R.id.tv_platinum_member;
    public static final int tv_purchase_b_select_style = R.id.tv_purchase_b_select_style;
    public static final int tv_recommended_desc = R.id.tv_recommended_desc;
    public static final int tv_recommended_number = R.id.tv_recommended_number;
    public static final int tv_register_account = R.id.tv_register_account;
    public static final int tv_register_agreement = R.id.tv_register_agreement;
    public static final int tv_show_ten_line = R.id.tv_show_ten_line;
    public static final int tv_show_vpn_state = R.id.tv_show_vpn_state;
    public static final int tv_standard_member = R.id.tv_standard_member;
    public static final int tv_unrecommended_number = R.id.tv_unrecommended_number;
    public static final int tv_user_name = R.id.tv_user_name;
    public static final int tv_vpn_conn_count = R.id.tv_vpn_conn_count;
    public static final int upload_log = R.id.upload_log;
    public static final int user_account_info = R.id.user_account_info;
    public static final int user_account_page = R.id.user_account_page;
    public static final int version_update_tip = R.id.version_update_tip;
    public static final int warn = R.id.warn;

    private ViewIds() {
    }
}
