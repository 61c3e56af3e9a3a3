package ir.dorravo.notification;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int metrix_fade_in = 2130771995;
        public static int metrix_fade_out = 2130771996;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int metrix_border = 2131165317;
        public static int metrix_btn_selector = 2131165318;
        public static int metrix_ic_add_box = 2131165319;
        public static int metrix_ic_airplane = 2131165320;
        public static int metrix_ic_alarm = 2131165321;
        public static int metrix_ic_announcement = 2131165322;
        public static int metrix_ic_apps = 2131165323;
        public static int metrix_ic_attach = 2131165324;
        public static int metrix_ic_attach_money = 2131165325;
        public static int metrix_ic_audiotrack = 2131165326;
        public static int metrix_ic_build = 2131165327;
        public static int metrix_ic_business = 2131165328;
        public static int metrix_ic_call = 2131165329;
        public static int metrix_ic_cancel = 2131165330;
        public static int metrix_ic_card_giftcard = 2131165331;
        public static int metrix_ic_chat = 2131165332;
        public static int metrix_ic_check = 2131165333;
        public static int metrix_ic_check_box = 2131165334;
        public static int metrix_ic_close = 2131165335;
        public static int metrix_ic_delete = 2131165336;
        public static int metrix_ic_edit = 2131165337;
        public static int metrix_ic_email = 2131165338;
        public static int metrix_ic_empty = 2131165339;
        public static int metrix_ic_event = 2131165340;
        public static int metrix_ic_exit_to_app = 2131165341;
        public static int metrix_ic_favorite = 2131165342;
        public static int metrix_ic_file_download = 2131165343;
        public static int metrix_ic_file_upload = 2131165344;
        public static int metrix_ic_flag = 2131165345;
        public static int metrix_ic_forward = 2131165346;
        public static int metrix_ic_group = 2131165347;
        public static int metrix_ic_help = 2131165348;
        public static int metrix_ic_highlight_off = 2131165349;
        public static int metrix_ic_history = 2131165350;
        public static int metrix_ic_home = 2131165351;
        public static int metrix_ic_image = 2131165352;
        public static int metrix_ic_info = 2131165353;
        public static int metrix_ic_language = 2131165354;
        public static int metrix_ic_local_cafe = 2131165355;
        public static int metrix_ic_local_dining = 2131165356;
        public static int metrix_ic_local_offer = 2131165357;
        public static int metrix_ic_loyalty = 2131165358;
        public static int metrix_ic_map = 2131165359;
        public static int metrix_ic_mood = 2131165360;
        public static int metrix_ic_mood_bad = 2131165361;
        public static int metrix_ic_notifications = 2131165362;
        public static int metrix_ic_open_in_browser = 2131165363;
        public static int metrix_ic_pause_circle_filled = 2131165364;
        public static int metrix_ic_payment = 2131165365;
        public static int metrix_ic_person = 2131165366;
        public static int metrix_ic_phone_android = 2131165367;
        public static int metrix_ic_photo_camera = 2131165368;
        public static int metrix_ic_place = 2131165369;
        public static int metrix_ic_poll = 2131165370;
        public static int metrix_ic_reply = 2131165371;
        public static int metrix_ic_save = 2131165372;
        public static int metrix_ic_school = 2131165373;
        public static int metrix_ic_search = 2131165374;
        public static int metrix_ic_settings = 2131165375;
        public static int metrix_ic_share = 2131165376;
        public static int metrix_ic_shopping_basket = 2131165377;
        public static int metrix_ic_shopping_cart = 2131165378;
        public static int metrix_ic_sms = 2131165379;
        public static int metrix_ic_star = 2131165380;
        public static int metrix_ic_store = 2131165381;
        public static int metrix_ic_sync = 2131165382;
        public static int metrix_ic_thumb_down = 2131165383;
        public static int metrix_ic_thumb_up = 2131165384;
        public static int metrix_ic_view_list = 2131165385;
        public static int metrix_ic_visibility = 2131165386;
        public static int metrix_ic_visibility_off = 2131165387;
        public static int metrix_ic_work = 2131165388;
    }

    public static final class id {
        private id() {
        }

        public static int metrix_custom_notif_layout = 2131230861;
        public static int metrix_notif_backgrnd_image = 2131230862;
        public static int metrix_notifiaction_webview = 2131230863;
    }

    public static final class layout {
        private layout() {
        }

        public static int metrix_custom_notification = 2131427363;
        public static int metrix_notification_webview_layout = 2131427364;
    }

    public static final class string {
        private string() {
        }

        public static int cancel = 2131623973;
        public static int metrix_app_name = 2131624006;
        public static int metrix_close_dialog = 2131624007;
        public static int metrix_imei_dialog_accept = 2131624008;
        public static int metrix_imei_dialog_cancel = 2131624009;
        public static int metrix_missing_google_play_services_dismiss = 2131624010;
        public static int metrix_missing_google_play_services_install = 2131624011;
        public static int metrix_missing_google_play_services_text = 2131624012;
        public static int metrix_missing_google_play_services_title = 2131624013;
        public static int metrix_notification_permission_name_for_title = 2131624014;
        public static int metrix_notification_permission_settings_message = 2131624015;
        public static int metrix_permission_not_available_message = 2131624016;
        public static int metrix_permission_not_available_open_settings_option = 2131624017;
        public static int metrix_permission_not_available_title = 2131624018;
        public static int metrix_starting_apk_download = 2131624019;
        public static int metrix_starting_apk_download_title = 2131624020;
    }

    public static final class style {
        private style() {
        }

        public static int MetrixNotificationTransparent = 2131689638;
    }
}
