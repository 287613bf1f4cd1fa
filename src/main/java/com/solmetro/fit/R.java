package com.solmetro.fit;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_measure = 2131558428;
        public static int activity_sys_guide = 2131558429;
        public static int big_floating_window_layout = 2131558579;
        public static int big_news_floating_window_layout = 2131558580;
        public static int big_notify_layout = 2131558581;
        public static int big_notify_quiz_layout = 2131558582;
        public static int big_quiz_floating_layout = 2131558583;
        public static int layout_disclaimers = 2131558736;
        public static int normal_func_notify = 2131558855;
        public static int normal_func_push_notify = 2131558856;
        public static int normal_news_func_notify = 2131558857;
        public static int permanent_notification = 2131558865;
        public static int reminder_me_big_notification_layout = 2131558866;
        public static int reminder_me_small_notification_layout = 2131558867;
        public static int small_news_floating_window_layout = 2131558871;

        private layout() {
        }
    }

    public static final class color {
        public static int black = 2131099761;
        public static int color_grey = 2131099780;
        public static int ic_launcher_background = 2131099840;
        public static int main_color = 2131100276;
        public static int red = 2131100564;
        public static int translate = 2131100579;
        public static int transparent = 2131100580;
        public static int white = 2131100581;

        private color() {
        }
    }

    public static final class string {
        public static int add_water_first_big_letter = 2131951645;
        public static int after34_bp_title = 2131951646;
        public static int after34_bs_title = 2131951647;
        public static int after34_hr_title = 2131951648;
        public static int after34_mental_title = 2131951649;
        public static int after34_water_title = 2131951650;
        public static int app_name = 2131951855;
        public static int bg_big_notify_content = 2131951868;
        public static int bp_big_notify_content = 2131951914;
        public static int cancel = 2131951925;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951930;
        public static int default_notification_channel_id = 2131951950;
        public static int disclaimers = 2131951952;
        public static int disclaimers_one = 2131951953;
        public static int disclaimers_two = 2131951954;
        public static int drink = 2131951955;
        public static int gcm_defaultSenderId = 2131951989;
        public static int get_it = 2131951990;
        public static int go = 2131951991;
        public static int google_api_key = 2131951992;
        public static int google_app_id = 2131951993;
        public static int google_crash_reporting_api_key = 2131951994;
        public static int google_storage_bucket = 2131951995;
        public static int hb_big_notify_content = 2131951996;
        public static int health_tips_title = 2131951997;
        public static int heart_tip_1 = 2131951998;
        public static int heart_tip_10 = 2131951999;
        public static int heart_tip_11 = 2131952000;
        public static int heart_tip_12 = 2131952001;
        public static int heart_tip_13 = 2131952002;
        public static int heart_tip_14 = 2131952003;
        public static int heart_tip_15 = 2131952004;
        public static int heart_tip_16 = 2131952005;
        public static int heart_tip_17 = 2131952006;
        public static int heart_tip_18 = 2131952007;
        public static int heart_tip_2 = 2131952008;
        public static int heart_tip_3 = 2131952009;
        public static int heart_tip_4 = 2131952010;
        public static int heart_tip_5 = 2131952011;
        public static int heart_tip_6 = 2131952012;
        public static int heart_tip_7 = 2131952013;
        public static int heart_tip_8 = 2131952014;
        public static int heart_tip_9 = 2131952015;
        public static int how_to_measure = 2131952017;
        public static int measure_first_big_letter = 2131952090;
        public static int measuring = 2131952091;
        public static int mental_big_notify_content = 2131952092;
        public static int mental_notify_anxiety = 2131952093;
        public static int mental_notify_depression = 2131952094;
        public static int mental_notify_fatigue = 2131952095;
        public static int mental_notify_forgetful = 2131952096;
        public static int mental_notify_insomnia = 2131952097;
        public static int mental_notify_s_anxiety = 2131952098;
        public static int mental_notify_s_depression = 2131952099;
        public static int mental_notify_s_fatigue = 2131952100;
        public static int mental_notify_s_forgetful = 2131952101;
        public static int mental_notify_s_insomnia = 2131952102;
        public static int mental_small_notify_content = 2131952103;
        public static int preparing = 2131952185;
        public static int project_id = 2131952186;
        public static int rear_camera_until = 2131952187;
        public static int record = 2131952188;
        public static int record_first_big_letter = 2131952189;
        public static int seconds_measurement_completes = 2131952201;
        public static int test = 2131952205;
        public static int water_big_notify_content = 2131952206;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2132017481;
        public static int NormalTheme = 2132017503;
        public static int RoundedTopImageShape = 2132017518;
        public static int Theme_Start = 2132017825;
        public static int TransparentActTheme = 2132017940;

        private style() {
        }
    }

    public static final class drawable {
        public static int bg_quiz = 2131231204;
        public static int black_rounded_rect_bg_20 = 2131231332;
        public static int black_rounded_rect_bg_28 = 2131231333;
        public static int disclaimer_top_bg = 2131231367;
        public static int get_it_btn_bg = 2131231369;
        public static int gradient_news_bg = 2131231372;
        public static int gradient_news_small_bg = 2131231373;
        public static int heart_measure_tip_bg = 2131231374;
        public static int ic_app_icon = 2131231375;
        public static int ic_bg_floating_view_bg = 2131231377;
        public static int ic_big_mental_anxiety = 2131231378;
        public static int ic_big_mental_depression = 2131231379;
        public static int ic_big_mental_fatigue = 2131231380;
        public static int ic_big_mental_forgetful = 2131231381;
        public static int ic_big_mental_insomnia = 2131231382;
        public static int ic_bp = 2131231383;
        public static int ic_bp_floating_view_bg = 2131231384;
        public static int ic_bs = 2131231385;
        public static int ic_clock_icon = 2131231394;
        public static int ic_close = 2131231395;
        public static int ic_close_big = 2131231396;
        public static int ic_hb_floating_view_bg = 2131231397;
        public static int ic_hr = 2131231398;
        public static int ic_notify_bp = 2131231407;
        public static int ic_notify_bs = 2131231408;
        public static int ic_notify_clock_icon = 2131231409;
        public static int ic_quiz_a = 2131231410;
        public static int ic_quiz_b = 2131231411;
        public static int ic_quiz_bg = 2131231412;
        public static int ic_quiz_icon = 2131231413;
        public static int ic_small_mental_anxiety = 2131231415;
        public static int ic_small_mental_depression = 2131231416;
        public static int ic_small_mental_fatigue = 2131231417;
        public static int ic_small_mental_forgetful = 2131231418;
        public static int ic_small_mental_insomnia = 2131231419;
        public static int ic_splash_bg = 2131231420;
        public static int ic_water = 2131231421;
        public static int ic_water_floating_view_bg = 2131231422;
        public static int notify_bt_round_bg = 2131231649;
        public static int notify_bt_round_bg_dark_mode = 2131231650;
        public static int rounded_10_rect_bg_8d62ff = 2131231654;
        public static int rounded_8_rect_bg_8d62ff = 2131231655;
        public static int sw_thu_selector = 2131231656;
        public static int sw_tra_selector = 2131231657;
        public static int transparent_round_bg = 2131231662;
        public static int white_bg_corner = 2131231663;
        public static int white_round_bg = 2131231664;
        public static int white_rounded_rect_bg_10 = 2131231665;
        public static int white_rounded_rect_bg_20 = 2131231666;

        private drawable() {
        }
    }

    public static final class id {
        public static int abnormal_layout = 2131361806;
        public static int abnormal_notice = 2131361807;
        public static int back = 2131362312;
        public static int big_answer1 = 2131362323;
        public static int big_answer2 = 2131362324;
        public static int big_record = 2131362325;
        public static int big_text_content = 2131362326;
        public static int big_text_title = 2131362327;
        public static int bp_iv = 2131362341;
        public static int bp_tv = 2131362342;
        public static int bs_iv = 2131362348;
        public static int bs_tv = 2131362349;
        public static int btn_cancel = 2131362352;
        public static int btn_get_it = 2131362358;
        public static int cl_container = 2131362382;
        public static int clock_image = 2131362398;
        public static int clock_outer = 2131362399;
        public static int close = 2131362401;
        public static int design_bottom_sheet = 2131362426;
        public static int disclaimers = 2131362439;
        public static int fl_main = 2131362510;
        public static int heart_bit_anim = 2131362529;
        public static int heart_bit_unit = 2131362530;
        public static int heart_bit_value = 2131362531;
        public static int hr_iv = 2131362538;
        public static int hr_tv = 2131362539;
        public static int icon = 2131362540;
        public static int image_bg = 2131362558;
        public static int img_news = 2131362563;
        public static int linearTitle = 2131362684;
        public static int ll_heart_tip = 2131362690;
        public static int lottie_red_warning = 2131362697;
        public static int main = 2131362700;
        public static int measuring = 2131362910;
        public static int normal_heart_bit = 2131362967;
        public static int normal_layout = 2131362968;
        public static int normal_notice = 2131362969;
        public static int normal_param_layout = 2131362970;
        public static int note_details = 2131362971;
        public static int notify_content = 2131362975;
        public static int notify_title = 2131362976;
        public static int preparing = 2131363016;
        public static int progress_circle_view = 2131363021;
        public static int record = 2131363027;
        public static int record_inner = 2131363028;
        public static int record_outer = 2131363029;
        public static int root_view = 2131363044;
        public static int switch_com = 2131363127;
        public static int top_bg = 2131363168;
        public static int tv_heart_tip = 2131363191;
        public static int tv_one = 2131363193;
        public static int tv_title_one = 2131363197;
        public static int tv_title_two = 2131363198;
        public static int tv_two = 2131363199;
        public static int viewFinder = 2131363208;

        private id() {
        }
    }

    public static final class mipmap {
        public static int disclaimers = 2131755008;
        public static int ic_back = 2131755009;
        public static int ic_back_hr = 2131755010;
        public static int ic_launcher = 2131755011;
        public static int ic_launcher_foreground = 2131755012;
        public static int ic_launcher_round = 2131755013;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131886085;

        private raw() {
        }
    }

    public static final class array {
        public static int normal_bp_notify = 2130903043;
        public static int normal_bs_notify = 2130903044;
        public static int normal_hr_notify = 2130903045;

        private array() {
        }
    }

    public static final class xml {
        public static int remote_config_defaults = 2132148227;

        private xml() {
        }
    }
}
