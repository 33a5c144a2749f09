package org.cyretia.android;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static int locale_is_oromo = 2130968581;
    }

    public static final class color {
        private color() {}

        public static int accent = 2131034137;

        public static int ic_launcher_background = 2131034219;

        public static int splash_disc = 2131034890;

        public static int surface = 2131034891;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131165351;

        public static int ic_launcher_monochrome = 2131165352;

        public static int ic_notification = 2131165360;

        public static int ic_splash = 2131165365;
    }

    public static final class font {
        private font() {}

        public static int figtree_bold = 2131230720;

        public static int figtree_medium = 2131230721;

        public static int figtree_regular = 2131230722;

        public static int figtree_semibold = 2131230723;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class plurals {
        private plurals() {}

        public static int badge_issues = 2131689472;

        public static int drawer_a11y_pane = 2131689473;

        public static int home_words = 2131689474;

        public static int pill_a11y_count = 2131689476;

        public static int set_blocked_value = 2131689477;

        public static int set_dict_count = 2131689478;

        public static int set_dict_count_filtered = 2131689479;

        public static int set_dict_when_days = 2131689480;

        public static int set_pick_block = 2131689481;

        public static int settings_export_done = 2131689482;

        public static int settings_import_done = 2131689483;
    }

    public static final class string {
        private string() {}

        public static int a11y_description = 2131755008;

        public static int a11y_summary = 2131755009;

        public static int about_title = 2131755037;

        public static int account_channel_description = 2131755038;

        public static int account_channel_name = 2131755039;

        public static int account_delete = 2131755040;

        public static int account_delete_body = 2131755041;

        public static int account_delete_confirm = 2131755042;

        public static int account_delete_failed = 2131755043;

        public static int account_delete_session_ended = 2131755044;

        public static int account_delete_title = 2131755045;

        public static int account_deleted = 2131755046;

        public static int account_expires_soon = 2131755047;

        public static int account_explain = 2131755048;

        public static int account_notice_title = 2131755049;

        public static int account_reinstall_note = 2131755050;

        public static int account_renew = 2131755051;

        public static int account_state_anonymous = 2131755052;

        public static int account_state_signed_in_unknown = 2131755053;

        public static int account_title = 2131755054;

        public static int app_name = 2131755058;

        public static int badge_checking = 2131755060;

        public static int badge_clean = 2131755061;

        public static int badge_menu_block = 2131755062;

        public static int badge_menu_pause = 2131755063;

        public static int badge_offline = 2131755064;

        public static int badge_paused = 2131755065;

        public static int cat_error = 2131755079;

        public static int cat_warn = 2131755080;

        public static int consent_notice_body = 2131755105;

        public static int consent_notice_title = 2131755106;

        public static int consent_review = 2131755107;

        public static int demo_a11y_close = 2131755110;

        public static int demo_android_allow = 2131755111;

        public static int demo_android_deny = 2131755112;

        public static int demo_android_dialog = 2131755113;

        public static int demo_replay = 2131755114;

        public static int demo_turnon_help = 2131755115;

        public static int demo_watch = 2131755116;

        public static int demo_watch_long = 2131755117;

        public static int demo_watch_sub = 2131755118;

        public static int disclosure_agree = 2131755119;

        public static int disclosure_not_now = 2131755120;

        public static int disclosure_privacy_link = 2131755121;

        public static int drawer_a11y_accept = 2131755122;

        public static int drawer_a11y_add = 2131755123;

        public static int drawer_a11y_all_clear = 2131755124;

        public static int drawer_a11y_changed_next = 2131755125;

        public static int drawer_a11y_chip_state = 2131755126;

        public static int drawer_a11y_close = 2131755127;

        public static int drawer_a11y_collapse = 2131755128;

        public static int drawer_a11y_collapsed = 2131755129;

        public static int drawer_a11y_dismiss = 2131755130;

        public static int drawer_a11y_expand = 2131755131;

        public static int drawer_a11y_expanded = 2131755132;

        public static int drawer_a11y_handle_collapse = 2131755133;

        public static int drawer_a11y_handle_expand = 2131755134;

        public static int drawer_a11y_item = 2131755135;

        public static int drawer_a11y_item_none = 2131755136;

        public static int drawer_a11y_loading = 2131755137;

        public static int drawer_a11y_not_selected = 2131755138;

        public static int drawer_a11y_notice_ok = 2131755139;

        public static int drawer_a11y_retry = 2131755140;

        public static int drawer_a11y_selected = 2131755141;

        public static int drawer_a11y_suggestions = 2131755142;

        public static int drawer_a11y_writing = 2131755143;

        public static int drawer_accept = 2131755144;

        public static int drawer_add_to_dict = 2131755145;

        public static int drawer_all_clear = 2131755146;

        public static int drawer_all_clear_body = 2131755147;

        public static int drawer_applied = 2131755148;

        public static int drawer_close = 2131755149;

        public static int drawer_details = 2131755150;

        public static int drawer_dismiss = 2131755151;

        public static int drawer_fewer = 2131755152;

        public static int drawer_more = 2131755153;

        public static int drawer_no_suggestion = 2131755154;

        public static int drawer_ok = 2131755155;

        public static int drawer_rejected = 2131755156;

        public static int drawer_retry = 2131755157;

        public static int drawer_stale = 2131755158;

        public static int drawer_suggest_failed = 2131755159;

        public static int drawer_title = 2131755160;

        public static int drawer_undo = 2131755161;

        public static int feedback_contact_help = 2131755168;

        public static int feedback_contact_label = 2131755169;

        public static int feedback_done = 2131755170;

        public static int feedback_failed = 2131755171;

        public static int feedback_message_label = 2131755172;

        public static int feedback_message_placeholder = 2131755173;

        public static int feedback_need = 2131755174;

        public static int feedback_preview_hide = 2131755175;

        public static int feedback_preview_show = 2131755176;

        public static int feedback_queued = 2131755177;

        public static int feedback_rate_limited = 2131755178;

        public static int feedback_reason_bad_suggestion = 2131755179;

        public static int feedback_reason_bug = 2131755180;

        public static int feedback_reason_false_alarm = 2131755181;

        public static int feedback_reason_header = 2131755182;

        public static int feedback_reason_idea = 2131755183;

        public static int feedback_reason_missed_mistake = 2131755184;

        public static int feedback_reason_other = 2131755185;

        public static int feedback_send = 2131755186;

        public static int feedback_sending = 2131755187;

        public static int feedback_sent_body = 2131755188;

        public static int feedback_sent_title = 2131755189;

        public static int feedback_tech_detail = 2131755190;

        public static int feedback_tech_title = 2131755191;

        public static int film_a11y_end = 2131755192;

        public static int film_a11y_montage = 2131755193;

        public static int film_a11y_next = 2131755194;

        public static int film_a11y_open = 2131755195;

        public static int film_a11y_pause = 2131755196;

        public static int film_a11y_play = 2131755197;

        public static int film_a11y_previous = 2131755198;

        public static int film_before = 2131755199;

        public static int film_drag = 2131755200;

        public static int film_drag_small = 2131755201;

        public static int film_every = 2131755202;

        public static int film_every_small = 2131755203;

        public static int film_fix_each = 2131755204;

        public static int film_fix_each_small = 2131755205;

        public static int film_hold = 2131755206;

        public static int film_hold_small = 2131755207;

        public static int film_icon = 2131755208;

        public static int film_icon_small = 2131755209;

        public static int film_my_words = 2131755210;

        public static int film_my_words_small = 2131755211;

        public static int film_name = 2131755212;

        public static int film_name_small = 2131755213;

        public static int film_no_more = 2131755214;

        public static int film_number = 2131755215;

        public static int film_number_small = 2131755216;

        public static int film_off = 2131755217;

        public static int film_off_small = 2131755218;

        public static int film_oops = 2131755219;

        public static int film_oops_small = 2131755220;

        public static int film_promise = 2131755221;

        public static int film_rewind = 2131755222;

        public static int film_rewind_small = 2131755223;

        public static int film_tap_fix = 2131755224;

        public static int film_tap_fix_small = 2131755225;

        public static int health_channel_description = 2131755226;

        public static int health_channel_name = 2131755227;

        public static int health_notice_disabled = 2131755228;

        public static int health_notice_not_responding = 2131755229;

        public static int health_notice_title = 2131755230;

        public static int health_open_settings = 2131755231;

        public static int health_turn_on = 2131755232;

        public static int home_agree_again_body = 2131755234;

        public static int home_agree_first_body = 2131755235;

        public static int home_agree_title = 2131755236;

        public static int home_demo_tag = 2131755237;

        public static int home_limit_body = 2131755238;

        public static int home_limit_day_title = 2131755239;

        public static int home_limit_month_title = 2131755240;

        public static int home_live_agree = 2131755241;

        public static int home_live_limit = 2131755242;

        public static int home_live_off = 2131755243;

        public static int home_live_on = 2131755244;

        public static int home_live_paused = 2131755245;

        public static int home_live_update = 2131755246;

        public static int home_off_disabled_body = 2131755247;

        public static int home_off_stopped_body = 2131755248;

        public static int home_off_title = 2131755249;

        public static int home_on_body = 2131755250;

        public static int home_on_title = 2131755251;

        public static int home_paused_body = 2131755252;

        public static int home_paused_body_forever = 2131755253;

        public static int home_paused_title = 2131755254;

        public static int home_quick_pause = 2131755255;

        public static int home_quick_skip = 2131755256;

        public static int home_resume = 2131755257;

        public static int home_server_paused_body = 2131755258;

        public static int home_server_paused_title = 2131755259;

        public static int home_turn_back_on = 2131755260;

        public static int home_turn_on = 2131755261;

        public static int home_update_available = 2131755262;

        public static int home_update_body = 2131755263;

        public static int home_update_title = 2131755264;

        public static int home_why = 2131755265;

        public static int kit_a11y_back = 2131755270;

        public static int kit_a11y_opens_outside = 2131755271;

        public static int kit_a11y_step = 2131755272;

        public static int limit_channel_description = 2131755273;

        public static int limit_channel_name = 2131755274;

        public static int limit_sign_in = 2131755275;

        public static int loading = 2131755276;

        public static int nav_dictionary = 2131755434;

        public static int nav_settings = 2131755435;

        public static int oem_steps_app_details = 2131755438;

        public static int oem_steps_huawei = 2131755439;

        public static int oem_steps_oppo = 2131755440;

        public static int oem_steps_samsung = 2131755441;

        public static int oem_steps_transsion = 2131755442;

        public static int oem_steps_vivo = 2131755443;

        public static int oem_steps_xiaomi = 2131755444;

        public static int oem_title = 2131755445;

        public static int onb_clip_accessibility = 2131755446;

        public static int onb_clip_color = 2131755447;

        public static int onb_clip_display = 2131755448;

        public static int onb_clip_downloaded = 2131755449;

        public static int onb_clip_shortcut = 2131755450;

        public static int onb_continue = 2131755451;

        public static int onb_get_started = 2131755452;

        public static int onb_got_it = 2131755453;

        public static int onb_how_1_sub = 2131755454;

        public static int onb_how_1_title = 2131755455;

        public static int onb_how_2_sub = 2131755456;

        public static int onb_how_2_title = 2131755457;

        public static int onb_how_3_sub = 2131755458;

        public static int onb_how_3_title = 2131755459;

        public static int onb_keep_this_phone = 2131755460;

        public static int onb_privacy_anon_body = 2131755461;

        public static int onb_privacy_anon_title = 2131755462;

        public static int onb_privacy_box_body = 2131755463;

        public static int onb_privacy_box_title = 2131755464;

        public static int onb_privacy_gone_body = 2131755465;

        public static int onb_privacy_gone_title = 2131755466;

        public static int onb_privacy_intro = 2131755467;

        public static int onb_privacy_read_in = 2131755468;

        public static int onb_privacy_title = 2131755469;

        public static int onb_privacy_warning = 2131755470;

        public static int onb_restricted_1 = 2131755471;

        public static int onb_restricted_2 = 2131755472;

        public static int onb_restricted_3 = 2131755473;

        public static int onb_restricted_body = 2131755474;

        public static int onb_restricted_open = 2131755475;

        public static int onb_restricted_tag = 2131755476;

        public static int onb_restricted_title = 2131755477;

        public static int onb_turnon_1 = 2131755478;

        public static int onb_turnon_2 = 2131755479;

        public static int onb_turnon_2_note = 2131755480;

        public static int onb_turnon_3 = 2131755481;

        public static int onb_turnon_3_note = 2131755482;

        public static int onb_turnon_clip_a11y = 2131755483;

        public static int onb_turnon_crumb = 2131755484;

        public static int onb_turnon_greyed = 2131755485;

        public static int onb_turnon_how_title = 2131755486;

        public static int onb_turnon_off = 2131755487;

        public static int onb_turnon_use = 2131755488;

        public static int pause_channel_description = 2131755494;

        public static int pause_channel_name = 2131755495;

        public static int pause_notice_resume = 2131755496;

        public static int pause_notice_title = 2131755497;

        public static int pause_notice_until = 2131755498;

        public static int pill_a11y_applied = 2131755499;

        public static int pill_a11y_changed = 2131755500;

        public static int pill_a11y_checking = 2131755501;

        public static int pill_a11y_error = 2131755502;

        public static int pill_a11y_idle = 2131755503;

        public static int pill_a11y_ignore = 2131755504;

        public static int pill_a11y_paused = 2131755505;

        public static int pill_a11y_replace = 2131755506;

        public static int pill_cat_error = 2131755507;

        public static int pill_err_no_internet = 2131755508;

        public static int pill_err_other = 2131755509;

        public static int pill_err_server = 2131755510;

        public static int pill_move_bl = 2131755511;

        public static int pill_move_br = 2131755512;

        public static int pill_move_tl = 2131755513;

        public static int pill_move_tr = 2131755514;

        public static int pill_skipped = 2131755515;

        public static int ready_a11y_pill = 2131755518;

        public static int ready_body = 2131755519;

        public static int ready_start = 2131755520;

        public static int ready_title = 2131755521;

        public static int set_about_handled = 2131755527;

        public static int set_about_kept = 2131755528;

        public static int set_about_kept_detail = 2131755529;

        public static int set_about_more = 2131755530;

        public static int set_about_never = 2131755531;

        public static int set_about_never_detail = 2131755532;

        public static int set_about_reads = 2131755533;

        public static int set_about_reads_detail = 2131755534;

        public static int set_about_title = 2131755535;

        public static int set_about_value = 2131755536;

        public static int set_account_signed_in = 2131755537;

        public static int set_account_signed_out = 2131755538;

        public static int set_battery_force_stop = 2131755539;

        public static int set_battery_intro = 2131755540;

        public static int set_battery_open = 2131755541;

        public static int set_blocked_add = 2131755542;

        public static int set_blocked_empty = 2131755543;

        public static int set_blocked_intro = 2131755544;

        public static int set_blocked_note = 2131755545;

        public static int set_blocked_unblocked = 2131755546;

        public static int set_cancel = 2131755547;

        public static int set_close = 2131755548;

        public static int set_dict_added = 2131755549;

        public static int set_dict_added_drawer = 2131755550;

        public static int set_dict_added_import = 2131755551;

        public static int set_dict_empty_body = 2131755552;

        public static int set_dict_empty_import = 2131755553;

        public static int set_dict_empty_title = 2131755554;

        public static int set_dict_err_known = 2131755555;

        public static int set_dict_err_space = 2131755556;

        public static int set_dict_export = 2131755557;

        public static int set_dict_export_detail = 2131755558;

        public static int set_dict_fab = 2131755559;

        public static int set_dict_field = 2131755560;

        public static int set_dict_help = 2131755561;

        public static int set_dict_import = 2131755562;

        public static int set_dict_import_detail = 2131755563;

        public static int set_dict_more = 2131755564;

        public static int set_dict_search = 2131755565;

        public static int set_dict_when_date = 2131755566;

        public static int set_dict_when_today = 2131755567;

        public static int set_dict_when_yesterday = 2131755568;

        public static int set_dict_working = 2131755569;

        public static int set_footer = 2131755570;

        public static int set_language_body = 2131755571;

        public static int set_language_system_value = 2131755572;

        public static int set_language_title = 2131755573;

        public static int set_licences_body = 2131755574;

        public static int set_licences_title = 2131755575;

        public static int set_maker_any = 2131755576;

        public static int set_ok = 2131755577;

        public static int set_pick_none = 2131755578;

        public static int set_report_title = 2131755579;

        public static int set_report_value = 2131755580;

        public static int set_steps_any_1 = 2131755581;

        public static int set_steps_any_2 = 2131755582;

        public static int set_steps_huawei_1 = 2131755583;

        public static int set_steps_huawei_2 = 2131755584;

        public static int set_steps_oppo_1 = 2131755585;

        public static int set_steps_oppo_2 = 2131755586;

        public static int set_steps_samsung_1 = 2131755587;

        public static int set_steps_samsung_2 = 2131755588;

        public static int set_steps_samsung_3 = 2131755589;

        public static int set_steps_transsion_1 = 2131755590;

        public static int set_steps_transsion_2 = 2131755591;

        public static int set_steps_vivo_1 = 2131755592;

        public static int set_steps_vivo_2 = 2131755593;

        public static int set_steps_vivo_3 = 2131755594;

        public static int set_steps_xiaomi_1 = 2131755595;

        public static int set_steps_xiaomi_2 = 2131755596;

        public static int set_theme_system = 2131755597;

        public static int set_withdraw = 2131755598;

        public static int set_withdraw_body = 2131755599;

        public static int set_withdraw_confirm = 2131755600;

        public static int set_withdraw_detail = 2131755601;

        public static int set_withdraw_title = 2131755602;

        public static int settings_blocked_pick_no_match = 2131755603;

        public static int settings_blocked_pick_search = 2131755604;

        public static int settings_blocked_remove = 2131755605;

        public static int settings_blocked_title = 2131755606;

        public static int settings_dict_add = 2131755607;

        public static int settings_dict_add_button = 2131755608;

        public static int settings_dict_invalid = 2131755609;

        public static int settings_dict_no_match = 2131755610;

        public static int settings_dict_remove = 2131755611;

        public static int settings_export_failed = 2131755612;

        public static int settings_import_failed = 2131755613;

        public static int settings_import_nothing = 2131755614;

        public static int settings_language_en = 2131755615;

        public static int settings_language_om = 2131755616;

        public static int settings_master_switch = 2131755617;

        public static int settings_removed = 2131755618;

        public static int settings_title = 2131755619;

        public static int settings_undo = 2131755620;

        public static int setup_a11y_open = 2131755621;

        public static int setup_a11y_title = 2131755622;

        public static int setup_a11y_waiting = 2131755623;

        public static int sign_in_collecting_credential = 2131755626;

        public static int sign_in_google = 2131755627;

        public static int sign_out = 2131755628;

        public static int signin_err_cancelled = 2131755629;

        public static int signin_err_network = 2131755630;

        public static int signin_err_no_credential = 2131755631;

        public static int signin_err_not_offered = 2131755632;

        public static int signin_err_oauth_rejected = 2131755633;

        public static int signin_err_server = 2131755634;

        public static int signin_err_storage = 2131755635;

        public static int signin_err_unknown = 2131755636;

        public static int signin_failed = 2131755637;

        public static int signin_session_ended = 2131755638;

        public static int status_force_stopped = 2131755643;

        public static int tile_checking = 2131755647;

        public static int tile_off = 2131755648;

        public static int tile_paused = 2131755649;

        public static int tile_paused_until = 2131755650;

        public static int toast_undo_lost = 2131755651;

        public static int toast_word_added = 2131755652;

        public static int update_available_notice_body = 2131755655;

        public static int update_available_notice_title = 2131755656;

        public static int update_channel_description = 2131755657;

        public static int update_channel_name = 2131755658;

        public static int update_downloading = 2131755659;

        public static int update_downloading_unknown = 2131755660;

        public static int update_err_connection = 2131755661;

        public static int update_err_damaged = 2131755662;

        public static int update_err_install = 2131755663;

        public static int update_err_server = 2131755664;

        public static int update_err_storage = 2131755665;

        public static int update_err_wrong = 2131755666;

        public static int update_installing = 2131755667;

        public static int update_later = 2131755668;

        public static int update_now = 2131755669;

        public static int update_open = 2131755670;

        public static int update_permission = 2131755671;

        public static int update_permission_open = 2131755672;

        public static int update_required_body = 2131755673;

        public static int update_required_have = 2131755674;

        public static int update_required_title = 2131755675;

        public static int update_retry = 2131755676;

        public static int update_sheet_body = 2131755677;

        public static int update_sheet_body_size = 2131755678;

        public static int update_sheet_title = 2131755679;

        public static int update_verifying = 2131755680;

        public static int updates_channel_description = 2131755681;

        public static int updates_channel_name = 2131755682;

        public static int usage_allowance = 2131755683;

        public static int usage_resets = 2131755684;

        public static int usage_today = 2131755685;

        public static int usage_value = 2131755686;
    }

    public static final class style {
        public static int Theme_CyreTia = 2131821185;

        public static int Theme_CyreTia_Starting = 2131821186;

        private style() {}
    }

    public static final class xml {
        public static int _generated_res_locale_config = 2131951616;

        public static int accessibility_service_config = 2131951617;

        public static int backup_rules = 2131951618;

        public static int data_extraction_rules = 2131951619;

        public static int network_security_config = 2131951620;

        private xml() {}
    }
}
