/*
 * Maps resource names to int identifiers, grouped into three nested holder classes by kind: XML
 * documents, strings and raw files. Callers read a field such as Resources2.Strings.cancel and
 * pass the int on to whatever lookup turns it into the actual text, XML or file bytes. The class
 * has no methods, no mutable state and no required call order. Every field is a static final int
 * with a literal initializer, so it is a compile-time constant. The compiler copies its value into
 * each class that uses it, and it may appear in switch case labels.
 */
package ai.pop.talk.resources;

/**
 * Declared final so it cannot be subclassed. It has no instance members, so an instance would
 * carry nothing, and all access goes through the static nested classes.
 */
public final class Resources2 {
    /**
     * A static nested class, so Resources2.Xml.apns is read without any outer instance. Its three
     * values rise in declaration order (2132017152, 2132017156, 2132017159) but are not
     * consecutive, so no constant here can be computed from a neighbour by adding a fixed step.
     */
    public static final class Xml {
        /**
         * Changing this literal changes only the copy held here. Any class compiled against the
         * old value keeps the inlined old number until it is recompiled too.
         */
        public static final int apns = 2132017152;
        public static final int mms_config = 2132017156;
        public static final int remote_config_defaults = 2132017159;
    }

    /**
     * Names in this group appear in character-code order, and the values rise with them. For
     * example, dgts__confirmationEditTextPlaceholder comes before dgts__confirmation_code because
     * 'E' sorts below '_', and its value (2131755119) is lower by one. Each field is only an int
     * key; the text it names is not stored in this class.
     */
    public static final class Strings {
        /**
         * This prefix run is consecutive. It covers 29 names from 2131755008 through 2131755036, a
         * span of 28, so each entry is exactly one above the previous.
         */
        public static final int abc_action_bar_home_description = 2131755008;
        public static final int abc_action_bar_up_description = 2131755009;
        public static final int abc_action_menu_overflow_description = 2131755010;
        public static final int abc_action_mode_done = 2131755011;
        public static final int abc_activity_chooser_view_see_all = 2131755012;
        public static final int abc_activitychooserview_choose_application = 2131755013;
        public static final int abc_capital_off = 2131755014;
        public static final int abc_capital_on = 2131755015;
        public static final int abc_font_family_body_1_material = 2131755016;
        public static final int abc_font_family_body_2_material = 2131755017;
        public static final int abc_font_family_button_material = 2131755018;
        public static final int abc_font_family_caption_material = 2131755019;
        public static final int abc_font_family_display_1_material = 2131755020;
        public static final int abc_font_family_display_2_material = 2131755021;
        public static final int abc_font_family_display_3_material = 2131755022;
        public static final int abc_font_family_display_4_material = 2131755023;
        public static final int abc_font_family_headline_material = 2131755024;
        public static final int abc_font_family_menu_material = 2131755025;
        public static final int abc_font_family_subhead_material = 2131755026;
        public static final int abc_font_family_title_material = 2131755027;
        public static final int abc_search_hint = 2131755028;
        public static final int abc_searchview_description_clear = 2131755029;
        public static final int abc_searchview_description_query = 2131755030;
        public static final int abc_searchview_description_search = 2131755031;
        public static final int abc_searchview_description_submit = 2131755032;
        public static final int abc_searchview_description_voice = 2131755033;
        public static final int abc_shareactionprovider_share_with = 2131755034;
        public static final int abc_shareactionprovider_share_with_application = 2131755035;
        public static final int abc_toolbar_collapse_description = 2131755036;
        /**
         * The values jump here from 2131755036 to 2131755047. Code must not assume that the next
         * name in the list sits one above the last.
         */
        public static final int announce_text = 2131755047;
        public static final int app_name = 2131755051;
        public static final int appbar_scrolling_view_behavior = 2131755054;
        public static final int auto_select_apn = 2131755057;
        public static final int auto_select_failed = 2131755058;
        public static final int auto_select_multiple_apns = 2131755059;
        public static final int bottom_sheet_behavior = 2131755061;
        public static final int cancel = 2131755070;
        public static final int character_counter_pattern = 2131755071;
        public static final int com_crashlytics_android_build_id = 2131755076;
        /**
         * This run of 18 names is consecutive, from 2131755077 through 2131755094. It is preceded
         * by a gap of one (2131755076) and followed by a jump to 2131755105.
         */
        public static final int common_google_play_services_enable_button = 2131755077;
        public static final int common_google_play_services_enable_text = 2131755078;
        public static final int common_google_play_services_enable_title = 2131755079;
        public static final int common_google_play_services_install_button = 2131755080;
        public static final int common_google_play_services_install_text = 2131755081;
        public static final int common_google_play_services_install_title = 2131755082;
        public static final int common_google_play_services_notification_channel_name = 2131755083;
        public static final int common_google_play_services_notification_ticker = 2131755084;
        public static final int common_google_play_services_unknown_issue = 2131755085;
        public static final int common_google_play_services_unsupported_text = 2131755086;
        public static final int common_google_play_services_update_button = 2131755087;
        public static final int common_google_play_services_update_text = 2131755088;
        public static final int common_google_play_services_update_title = 2131755089;
        public static final int common_google_play_services_updating_text = 2131755090;
        public static final int common_google_play_services_wear_update_text = 2131755091;
        public static final int common_open_on_phone = 2131755092;
        public static final int common_signin_button_text = 2131755093;
        public static final int common_signin_button_text_long = 2131755094;
        /**
         * The crop entries run from 2131755105 to 2131755110 without gaps. Only the name
         * distinguishes cropped_sms_text from the menu entries before it.
         */
        public static final int crop_image_menu_crop = 2131755105;
        public static final int crop_image_menu_flip = 2131755106;
        public static final int crop_image_menu_flip_horizontally = 2131755107;
        public static final int crop_image_menu_flip_vertically = 2131755108;
        public static final int crop_image_menu_rotate_left = 2131755109;
        public static final int cropped_sms_text = 2131755110;
        public static final int days_ago = 2131755111;
        public static final int default_web_client_id = 2131755112;
        /**
         * Values jump here from 2131755112 to 2131755117. The dgts__ run that follows, together
         * with dgts_pin_code_terms, is consecutive: 55 names from 2131755117 through 2131755171.
         */
        public static final int dgts__call_me = 2131755117;
        public static final int dgts__calling = 2131755118;
        public static final int dgts__confirmationEditTextPlaceholder = 2131755119;
        public static final int dgts__confirmation_code = 2131755120;
        public static final int dgts__confirmation_edit_hint = 2131755121;
        public static final int dgts__confirmation_error = 2131755122;
        public static final int dgts__confirmation_error_alternative = 2131755123;
        public static final int dgts__continue = 2131755124;
        public static final int dgts__country_spinner_format = 2131755125;
        public static final int dgts__create_account = 2131755126;
        /**
         * The name suggests an address, but the field holds only the int key 2131755128. Any
         * address text would have to be fetched through the lookup that uses this key.
         */
        public static final int dgts__digits_com_settings_url = 2131755127;
        public static final int dgts__digits_com_url = 2131755128;
        public static final int dgts__digits_logo_desc = 2131755129;
        public static final int dgts__digits_logo_name_desc = 2131755130;
        public static final int dgts__dismiss = 2131755131;
        public static final int dgts__done = 2131755132;
        public static final int dgts__email_request_edit_hint = 2131755133;
        public static final int dgts__email_request_title = 2131755134;
        public static final int dgts__find_your_friends = 2131755135;
        public static final int dgts__image_header_description = 2131755136;
        public static final int dgts__invalid_email = 2131755137;
        public static final int dgts__invite_no_session_warning = 2131755138;
        public static final int dgts__invite_post = 2131755139;
        public static final int dgts__invite_pre = 2131755140;
        public static final int dgts__invite_sms = 2131755141;
        public static final int dgts__invite_to_appname = 2131755142;
        public static final int dgts__login_digits_text = 2131755143;
        public static final int dgts__network_error = 2131755144;
        public static final int dgts__not_now = 2131755145;
        public static final int dgts__okay = 2131755146;
        public static final int dgts__phone_number_edit_hint = 2131755147;
        public static final int dgts__phone_number_text = 2131755148;
        public static final int dgts__pin_code_verification_title = 2131755149;
        public static final int dgts__resend_confirmation_button_code = 2131755150;
        public static final int dgts__send_confirmation_code = 2131755151;
        public static final int dgts__sending = 2131755152;
        public static final int dgts__success_desc = 2131755153;
        public static final int dgts__terms_email_request = 2131755154;
        public static final int dgts__terms_text = 2131755155;
        public static final int dgts__terms_text_call_me = 2131755156;
        public static final int dgts__terms_text_create = 2131755157;
        public static final int dgts__terms_text_sign_in = 2131755158;
        public static final int dgts__terms_text_updated = 2131755159;
        public static final int dgts__try_again = 2131755160;
        public static final int dgts__try_again_confirmation = 2131755161;
        public static final int dgts__try_again_email = 2131755162;
        public static final int dgts__try_again_phone_number = 2131755163;
        public static final int dgts__try_another_phone = 2131755164;
        public static final int dgts__twitter_cookies_policy_url = 2131755165;
        public static final int dgts__twitter_privacy_url = 2131755166;
        public static final int dgts__twitter_tos_url = 2131755167;
        public static final int dgts__unsupported_operator_error = 2131755168;
        public static final int dgts__upload_contacts = 2131755169;
        public static final int dgts__verification_code = 2131755170;
        /**
         * Single-underscore prefix, so in character-code order it sorts after every dgts__ name
         * ('_' is below 'p'). It therefore closes the run with the highest value, 2131755171.
         */
        public static final int dgts_pin_code_terms = 2131755171;
        public static final int dl_failure_notification = 2131755172;
        public static final int do_not_transcribe = 2131755173;
        public static final int download_later = 2131755175;
        public static final int error = 2131755187;
        /**
         * This run of 32 names is consecutive from 2131755201 through 2131755232. Its values rise
         * with name order, including exo_track_surround (2131755229) before
         * exo_track_surround_5_point_1 (2131755230).
         */
        public static final int exo_controls_fastforward_description = 2131755201;
        public static final int exo_controls_fullscreen_description = 2131755202;
        public static final int exo_controls_next_description = 2131755203;
        public static final int exo_controls_pause_description = 2131755204;
        public static final int exo_controls_play_description = 2131755205;
        public static final int exo_controls_previous_description = 2131755206;
        public static final int exo_controls_repeat_all_description = 2131755207;
        public static final int exo_controls_repeat_off_description = 2131755208;
        public static final int exo_controls_repeat_one_description = 2131755209;
        public static final int exo_controls_rewind_description = 2131755210;
        public static final int exo_controls_shuffle_description = 2131755211;
        public static final int exo_controls_stop_description = 2131755212;
        public static final int exo_download_completed = 2131755213;
        public static final int exo_download_description = 2131755214;
        public static final int exo_download_downloading = 2131755215;
        public static final int exo_download_failed = 2131755216;
        public static final int exo_download_notification_channel_name = 2131755217;
        public static final int exo_download_removing = 2131755218;
        public static final int exo_item_list = 2131755219;
        public static final int exo_track_bitrate = 2131755220;
        public static final int exo_track_mono = 2131755221;
        public static final int exo_track_resolution = 2131755222;
        public static final int exo_track_selection_auto = 2131755223;
        public static final int exo_track_selection_none = 2131755224;
        public static final int exo_track_selection_title_audio = 2131755225;
        public static final int exo_track_selection_title_text = 2131755226;
        public static final int exo_track_selection_title_video = 2131755227;
        public static final int exo_track_stereo = 2131755228;
        public static final int exo_track_surround = 2131755229;
        /**
         * Digits and underscores in a field name are legal Java identifier characters, so point_1
         * spells what a dot could not.
         */
        public static final int exo_track_surround_5_point_1 = 2131755230;
        public static final int exo_track_surround_7_point_1 = 2131755231;
        public static final int exo_track_unknown = 2131755232;
        public static final int facebook_application_id = 2131755233;
        public static final int facebook_login_protocol_scheme = 2131755234;
        public static final int fcm_fallback_notification_channel_label = 2131755241;
        /**
         * Values jump from 2131755241 to 2131755246 before this prefix run. The run itself is
         * consecutive for 72 names, ending at 2131755317 with
         * fui_welcome_back_password_prompt_body.
         */
        public static final int fui_accessibility_logo = 2131755246;
        public static final int fui_button_text_save = 2131755247;
        public static final int fui_button_text_send = 2131755248;
        public static final int fui_code_sent = 2131755249;
        public static final int fui_confirm_recovery_body = 2131755250;
        public static final int fui_continue_phone_login = 2131755251;
        public static final int fui_create_account_preamble_pp_only = 2131755252;
        public static final int fui_create_account_preamble_tos_and_pp = 2131755253;
        public static final int fui_create_account_preamble_tos_only = 2131755254;
        public static final int fui_default_toolbar_title = 2131755255;
        public static final int fui_done = 2131755256;
        public static final int fui_email_account_creation_error = 2131755257;
        public static final int fui_email_field_name = 2131755258;
        public static final int fui_email_hint = 2131755259;
        public static final int fui_enter_confirmation_code = 2131755260;
        public static final int fui_error_email_does_not_exist = 2131755261;
        public static final int fui_error_quota_exceeded = 2131755262;
        public static final int fui_error_session_expired = 2131755263;
        public static final int fui_error_too_many_attempts = 2131755264;
        public static final int fui_error_user_collision = 2131755265;
        public static final int fui_general_error = 2131755266;
        public static final int fui_idp_name_facebook = 2131755267;
        public static final int fui_idp_name_google = 2131755268;
        public static final int fui_idp_name_twitter = 2131755269;
        public static final int fui_incorrect_code_dialog_body = 2131755270;
        public static final int fui_incorrect_code_dialog_positive_button_text = 2131755271;
        public static final int fui_invalid_email_address = 2131755272;
        public static final int fui_invalid_phone_number = 2131755273;
        public static final int fui_missing_email_address = 2131755274;
        public static final int fui_name_hint = 2131755275;
        public static final int fui_next_default = 2131755276;
        public static final int fui_password_hint = 2131755277;
        public static final int fui_password_recovery_body = 2131755278;
        public static final int fui_phone_hint = 2131755279;
        public static final int fui_privacy_policy = 2131755280;
        public static final int fui_progress_dialog_checking_accounts = 2131755281;
        public static final int fui_progress_dialog_loading = 2131755282;
        public static final int fui_progress_dialog_sending = 2131755283;
        public static final int fui_progress_dialog_signing_in = 2131755284;
        public static final int fui_progress_dialog_signing_up = 2131755285;
        public static final int fui_provider_name_email = 2131755286;
        public static final int fui_provider_name_phone = 2131755287;
        public static final int fui_required_field = 2131755288;
        public static final int fui_resend_code = 2131755289;
        public static final int fui_resend_code_in = 2131755290;
        public static final int fui_resending = 2131755291;
        public static final int fui_retrieving_sms = 2131755292;
        public static final int fui_sign_in_default = 2131755293;
        public static final int fui_sign_in_with_email = 2131755294;
        public static final int fui_sign_in_with_facebook = 2131755295;
        public static final int fui_sign_in_with_google = 2131755296;
        public static final int fui_sign_in_with_phone = 2131755297;
        public static final int fui_sign_in_with_phone_number = 2131755298;
        public static final int fui_sign_in_with_twitter = 2131755299;
        public static final int fui_signed_in_with_specific_account = 2131755300;
        public static final int fui_sms_terms_of_service = 2131755301;
        public static final int fui_terms_of_service = 2131755302;
        public static final int fui_title_confirm_recover_password = 2131755303;
        public static final int fui_title_recover_password_activity = 2131755304;
        public static final int fui_title_register_email = 2131755305;
        public static final int fui_title_welcome_back_idp_prompt = 2131755306;
        public static final int fui_title_welcome_back_password_prompt = 2131755307;
        public static final int fui_trouble_signing_in = 2131755308;
        public static final int fui_verified = 2131755309;
        public static final int fui_verify_phone_number = 2131755310;
        public static final int fui_verify_phone_number_title = 2131755311;
        public static final int fui_verify_your_phone_title = 2131755312;
        public static final int fui_verifying = 2131755313;
        public static final int fui_welcome_back_email_header = 2131755314;
        public static final int fui_welcome_back_idp_header = 2131755315;
        public static final int fui_welcome_back_idp_prompt = 2131755316;
        public static final int fui_welcome_back_password_prompt_body = 2131755317;
        /**
         * After the fui_ run, values resume at 2131755335 rather than 2131755318. Gaps of varying
         * size continue to the end of this group.
         */
        public static final int invalid_destination = 2131755335;
        public static final int kilobyte = 2131755345;
        public static final int kit_name = 2131755346;
        public static final int megabyte = 2131755356;
        /**
         * The message_ names are not consecutive: delivered is 2131755360, not_delivered is
         * 2131755362 and queued is 2131755363. A switch over these must list each constant rather
         * than a numeric range.
         */
        public static final int message_delivered = 2131755360;
        public static final int message_not_delivered = 2131755362;
        public static final int message_queued = 2131755363;
        public static final int no_apn = 2131755397;
        public static final int no_subject = 2131755400;
        public static final int ok = 2131755408;
        public static final int password_toggle_content_description = 2131755413;
        public static final int path_password_eye = 2131755415;
        public static final int path_password_eye_mask_strike_through = 2131755416;
        public static final int path_password_eye_mask_visible = 2131755417;
        public static final int path_password_strike_through = 2131755418;
        public static final int pick_image_intent_chooser_title = 2131755442;
        public static final int respond_to_sms = 2131755481;
        public static final int save = 2131755484;
        public static final int search_menu_title = 2131755491;
        public static final int service_message_not_found = 2131755505;
        public static final int service_network_problem = 2131755506;
        public static final int service_not_activated = 2131755507;
        public static final int shipped_ffmpeg_version = 2131755513;
        public static final int short_seconds = 2131755514;
        /**
         * The group templates are consecutive (2131755521, 2131755522), and the retry attempts
         * that follow continue the run. Attempt n maps to 2131755522 + n within this run, so n = 1
         * gives 2131755523 and n = 4 gives 2131755526.
         */
        public static final int sms_invite_group_template_1 = 2131755521;
        public static final int sms_invite_group_template_2 = 2131755522;
        public static final int sms_invite_retry_attempt_1 = 2131755523;
        public static final int sms_invite_retry_attempt_2 = 2131755524;
        public static final int sms_invite_retry_attempt_3 = 2131755525;
        public static final int sms_invite_retry_attempt_4 = 2131755526;
        /**
         * Values jump from 2131755526 to 2131755535 here, and later from 2131755535 to 2131755574.
         * Treat neighbouring constants as unrelated numbers.
         */
        public static final int status_bar_notification_info_overflow = 2131755535;
        public static final int to_respond_with_url = 2131755574;
        public static final int today = 2131755575;
        public static final int tw__allow_btn_txt = 2131755582;
        public static final int tw__login_btn_txt = 2131755583;
        public static final int tw__not_now_btn_txt = 2131755584;
        public static final int tw__share_email_desc = 2131755585;
        public static final int tw__share_email_title = 2131755586;
        public static final int twitter_consumer_key = 2131755587;
        public static final int twitter_consumer_secret = 2131755588;
        public static final int unknown_sender = 2131755599;
        /**
         * The relative-time names (today, yesterday, days_ago, weeks_ago) are spread across the
         * group by alphabetical order. Their values (2131755575, 2131755616, 2131755111,
         * 2131755608) are therefore unrelated to the order of the periods they name.
         */
        public static final int weeks_ago = 2131755608;
        public static final int write_settings_permission = 2131755614;
        public static final int yesterday = 2131755616;
    }

    /**
     * This group's values lie far below those of Strings and Xml. No int shown in one group equals
     * any shown in another, so a value alone is enough to tell which group it came from.
     */
    public static final class Raw {
        /**
         * end_chime and next_message take the first two values, 2131689472 and 2131689473, ahead
         * of the numbered playing_ entries in name order.
         */
        public static final int end_chime = 2131689472;
        public static final int next_message = 2131689473;
        /**
         * The numbered entries are consecutive, so playing_n equals 2131689474 + n for n from 0 to
         * 8. For example, playing_5 is 2131689474 + 5 = 2131689479. An index must stay within 0 to
         * 8: n = 9 would give 2131689483, which is playing_new_messages.
         */
        public static final int playing_0 = 2131689474;
        public static final int playing_1 = 2131689475;
        public static final int playing_2 = 2131689476;
        public static final int playing_3 = 2131689477;
        public static final int playing_4 = 2131689478;
        public static final int playing_5 = 2131689479;
        public static final int playing_6 = 2131689480;
        public static final int playing_7 = 2131689481;
        public static final int playing_8 = 2131689482;
        /**
         * This value directly follows playing_8. Any computed index one past the numbered range
         * lands here instead of failing.
         */
        public static final int playing_new_messages = 2131689483;
        /**
         * The value skips from 2131689483 to 2131689485, so within this group 2131689484 matches
         * no constant.
         */
        public static final int send_response_prompt = 2131689485;
        public static final int silence = 2131689486;
        /**
         * The last and highest value in this group, 2131689487. It follows silence (2131689486) by
         * one, because name order puts tw__ after s.
         */
        public static final int tw__cacerts = 2131689487;
    }
}
