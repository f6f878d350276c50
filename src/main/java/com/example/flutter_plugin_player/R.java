package com.example.flutter_plugin_player;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int civ_border_color = 2130968765;
        public static int civ_border_overlay = 2130968766;
        public static int civ_border_width = 2130968767;
        public static int civ_circle_background_color = 2130968768;
        public static int discreteSeekBarStyle = 2130968892;
        public static int dsb_allowTrackClickToDrag = 2130968915;
        public static int dsb_indicatorColor = 2130968916;
        public static int dsb_indicatorElevation = 2130968917;
        public static int dsb_indicatorFormatter = 2130968918;
        public static int dsb_indicatorPopupEnabled = 2130968919;
        public static int dsb_indicatorSeparation = 2130968920;
        public static int dsb_indicatorTextAppearance = 2130968921;
        public static int dsb_max = 2130968922;
        public static int dsb_min = 2130968923;
        public static int dsb_mirrorForRtl = 2130968924;
        public static int dsb_progressColor = 2130968925;
        public static int dsb_rippleColor = 2130968926;
        public static int dsb_scrubberHeight = 2130968927;
        public static int dsb_thumbSize = 2130968928;
        public static int dsb_trackBaseHeight = 2130968929;
        public static int dsb_trackColor = 2130968930;
        public static int dsb_trackHeight = 2130968931;
        public static int dsb_value = 2130968932;
        public static int loopBehavior = 2130969204;
        public static int loopCount = 2130969205;
        public static int srcType = 2130969459;

        private attr() {
        }
    }

    public static final class color {
        public static int beauty_radio_color = 2131099681;
        public static int bg_switch_button = 2131099683;
        public static int black_dialog_text = 2131099685;
        public static int blue = 2131099686;
        public static int bottom_radio_color = 2131099687;
        public static int brickRedColor = 2131099688;
        public static int btn_live_photo_text = 2131099699;
        public static int colorAccent = 2131099709;
        public static int colorPrimary = 2131099710;
        public static int colorPrimaryDark = 2131099711;
        public static int colorWhite = 2131099712;
        public static int divider_line_color = 2131099766;
        public static int divider_line_color2 = 2131099767;
        public static int dsb_disabled_color = 2131099768;
        public static int dsb_progress_color = 2131099769;
        public static int dsb_progress_color_list = 2131099770;
        public static int dsb_ripple_color_focused = 2131099771;
        public static int dsb_ripple_color_list = 2131099772;
        public static int dsb_ripple_color_pressed = 2131099773;
        public static int dsb_track_color = 2131099774;
        public static int dsb_track_color_list = 2131099775;
        public static int faceUnityYellow = 2131099786;
        public static int green = 2131099789;
        public static int line_302D33 = 2131099792;
        public static int main_classification_gradient_end = 2131099793;
        public static int main_classification_gradient_start = 2131099794;
        public static int main_color = 2131099795;
        public static int main_color_090017 = 2131099796;
        public static int main_color_79CDF9 = 2131099797;
        public static int main_color_c5c5c5 = 2131099798;
        public static int main_color_gray = 2131099799;
        public static int percent15translucentBlack = 2131099888;
        public static int percent30translucentBlack = 2131099889;
        public static int percent40translucentBlack = 2131099890;
        public static int percent50translucentBlack = 2131099891;
        public static int percent60translucentBlack = 2131099892;
        public static int percent70translucentWhite = 2131099893;
        public static int primary_background = 2131099895;
        public static int primary_border_background = 2131099896;
        public static int primary_border_background_old = 2131099897;
        public static int primary_disable_state = 2131099900;
        public static int primary_list = 2131099901;
        public static int primary_selected = 2131099904;
        public static int primary_selected_old = 2131099905;
        public static int primary_text = 2131099906;
        public static int transparent = 2131099934;
        public static int tv_main_color_selector = 2131099935;
        public static int warmGrayColor = 2131099936;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165266;
        public static int activity_vertical_margin = 2131165267;
        public static int big_space = 2131165269;
        public static int blur_circle_size = 2131165270;
        public static int effect_type_item_height = 2131165334;
        public static int main_activity_edit_margin_top = 2131165383;
        public static int main_activity_edit_width = 2131165384;
        public static int max_space = 2131165414;
        public static int min_space = 2131165415;
        public static int nano_space = 2131165599;
        public static int normal_space = 2131165600;
        public static int text_size_20 = 2131165624;
        public static int text_size_22 = 2131165625;
        public static int text_size_24 = 2131165626;
        public static int text_size_26 = 2131165627;
        public static int text_size_28 = 2131165628;
        public static int text_size_30 = 2131165629;
        public static int text_size_32 = 2131165630;
        public static int text_size_34 = 2131165631;
        public static int text_size_36 = 2131165632;

        private dimen() {
        }
    }

    public static final class id {
        public static int iv_face_detect = 2131362089;
        public static int local_video_view = 2131362115;
        public static int remote_video_view = 2131362221;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_base = 2131558428;

        private layout() {
        }
    }

    public static final class string {
        public static int agora_app_id = 2131820576;
        public static int app_name = 2131820578;
        public static int bailiang_1 = 2131820580;
        public static int beautify_head_slim = 2131820581;
        public static int beautify_hip_slim = 2131820582;
        public static int beautify_leg_thin_slim = 2131820583;
        public static int beautify_shoulder = 2131820584;
        public static int beauty_box_cheek_narrow = 2131820586;
        public static int beauty_box_cheek_short = 2131820587;
        public static int beauty_box_cheek_small = 2131820588;
        public static int beauty_box_cheek_thinning = 2131820589;
        public static int beauty_box_cheek_v = 2131820590;
        public static int beauty_box_cheekbones = 2131820591;
        public static int beauty_box_clarity = 2131820592;
        public static int beauty_box_color_level = 2131820593;
        public static int beauty_box_eye_bright = 2131820594;
        public static int beauty_box_eye_circle = 2131820595;
        public static int beauty_box_eye_enlarge = 2131820596;
        public static int beauty_box_heavy_blur_fine = 2131820597;
        public static int beauty_box_intensity_chin = 2131820598;
        public static int beauty_box_intensity_forehead = 2131820599;
        public static int beauty_box_intensity_mouth = 2131820600;
        public static int beauty_box_intensity_nose = 2131820601;
        public static int beauty_box_lower_jaw = 2131820602;
        public static int beauty_box_red_level = 2131820603;
        public static int beauty_box_sharpen = 2131820604;
        public static int beauty_box_tooth_whiten = 2131820605;
        public static int beauty_brow_height = 2131820606;
        public static int beauty_brow_space = 2131820607;
        public static int beauty_brow_thick = 2131820608;
        public static int beauty_eye_height = 2131820609;
        public static int beauty_eye_lid = 2131820610;
        public static int beauty_face_three = 2131820611;
        public static int beauty_lip_thick = 2131820612;
        public static int beauty_micro_canthus = 2131820613;
        public static int beauty_micro_eye_rotate = 2131820614;
        public static int beauty_micro_eye_space = 2131820615;
        public static int beauty_micro_long_nose = 2131820616;
        public static int beauty_micro_nasolabial = 2131820617;
        public static int beauty_micro_philtrum = 2131820618;
        public static int beauty_micro_pouch = 2131820619;
        public static int beauty_micro_smile = 2131820620;
        public static int beauty_radio_face_shape = 2131820621;
        public static int beauty_radio_filter = 2131820622;
        public static int beauty_radio_skin_beauty = 2131820623;
        public static int beauty_radio_style = 2131820624;
        public static int beauty_skin_seg_type_overall = 2131820625;
        public static int beauty_skin_seg_type_skin = 2131820626;
        public static int beauty_skin_seg_type_tips = 2131820627;
        public static int camera_dialog_back = 2131820637;
        public static int camera_dialog_message = 2131820638;
        public static int camera_dialog_open = 2131820639;
        public static int camera_dialog_title = 2131820640;
        public static int cancel = 2131820641;
        public static int confirm = 2131820665;
        public static int dialog_confirm_delete = 2131820668;
        public static int dialog_reset_avatar_model = 2131820669;
        public static int empty_room_name_toast = 2131820670;
        public static int enter_room_btn = 2131820671;
        public static int face_beauty_function_tips = 2131820730;
        public static int fennen_1 = 2131820734;
        public static int fu_base_is_tracking_text = 2131820738;
        public static int home_function_name_beauty = 2131820740;
        public static int home_function_name_beauty_body = 2131820741;
        public static int home_function_name_makeup = 2131820742;
        public static int home_function_name_sticker = 2131820743;
        public static int legal_characters = 2131820746;
        public static int lengsediao_1 = 2131820747;
        public static int live_photo_save_succeed = 2131820748;
        public static int long_legs = 2131820749;
        public static int makeup_combination_chaomo = 2131820750;
        public static int makeup_combination_charming = 2131820751;
        public static int makeup_combination_chuju = 2131820752;
        public static int makeup_combination_chuqiu = 2131820753;
        public static int makeup_combination_gangfeng = 2131820754;
        public static int makeup_combination_hongfeng = 2131820755;
        public static int makeup_combination_jianling = 2131820756;
        public static int makeup_combination_neighbor = 2131820757;
        public static int makeup_combination_nuandong = 2131820758;
        public static int makeup_combination_occident = 2131820759;
        public static int makeup_combination_qianzhihe = 2131820760;
        public static int makeup_combination_renyu = 2131820761;
        public static int makeup_combination_rose = 2131820762;
        public static int makeup_combination_sexy = 2131820763;
        public static int makeup_combination_shaonv = 2131820764;
        public static int makeup_combination_sweet = 2131820765;
        public static int makeup_combination_yanshimao = 2131820766;
        public static int makeup_combination_ziyun = 2131820767;
        public static int makeup_radio_remove = 2131820768;
        public static int msg_permission_granted = 2131820785;
        public static int msg_permission_rejected = 2131820786;
        public static int origin = 2131820823;
        public static int recover = 2131820831;
        public static int room_name_edit_hint = 2131820833;
        public static int slimming = 2131820835;
        public static int sorry_no_permission = 2131820836;
        public static int thin_waist = 2131820839;
        public static int toast_delete_failed = 2131820840;
        public static int toast_delete_succeed = 2131820841;
        public static int toast_not_detect_body = 2131820842;
        public static int toast_not_detect_face = 2131820843;
        public static int toast_not_detect_face_or_body = 2131820844;
        public static int toast_not_detect_gesture = 2131820845;
        public static int zhiganhui_1 = 2131820858;
        public static int ziran_1 = 2131820859;

        private string() {
        }
    }

    public static final class style {
        public static int SwitchCompat = 2131886441;
        public static int Widget_DiscreteIndicatorTextAppearance = 2131886757;
        public static int Widget_DiscreteSeekBar = 2131886758;
        public static int agoraFaceTheme = 2131886874;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] AnimationImageView = new int[]{2130969204, 2130969205, 2130969459};
        public static int AnimationImageView_loopBehavior = 0;
        public static int AnimationImageView_loopCount = 1;
        public static int AnimationImageView_srcType = 2;
        public static int[] CircleImageView = new int[]{2130968765, 2130968766, 2130968767, 2130968768};
        public static int CircleImageView_civ_border_color = 0;
        public static int CircleImageView_civ_border_overlay = 1;
        public static int CircleImageView_civ_border_width = 2;
        public static int CircleImageView_civ_circle_background_color = 3;
        public static int[] DiscreteSeekBar = new int[]{2130968915, 2130968916, 2130968917, 2130968918, 2130968919, 2130968920, 2130968921, 2130968922, 2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130968932};
        public static int DiscreteSeekBar_dsb_allowTrackClickToDrag = 0;
        public static int DiscreteSeekBar_dsb_indicatorColor = 1;
        public static int DiscreteSeekBar_dsb_indicatorElevation = 2;
        public static int DiscreteSeekBar_dsb_indicatorFormatter = 3;
        public static int DiscreteSeekBar_dsb_indicatorPopupEnabled = 4;
        public static int DiscreteSeekBar_dsb_indicatorSeparation = 5;
        public static int DiscreteSeekBar_dsb_indicatorTextAppearance = 6;
        public static int DiscreteSeekBar_dsb_max = 7;
        public static int DiscreteSeekBar_dsb_min = 8;
        public static int DiscreteSeekBar_dsb_mirrorForRtl = 9;
        public static int DiscreteSeekBar_dsb_progressColor = 10;
        public static int DiscreteSeekBar_dsb_rippleColor = 11;
        public static int DiscreteSeekBar_dsb_scrubberHeight = 12;
        public static int DiscreteSeekBar_dsb_thumbSize = 13;
        public static int DiscreteSeekBar_dsb_trackBaseHeight = 14;
        public static int DiscreteSeekBar_dsb_trackColor = 15;
        public static int DiscreteSeekBar_dsb_trackHeight = 16;
        public static int DiscreteSeekBar_dsb_value = 17;
        public static int[] Theme = new int[]{2130968892};
        public static int Theme_discreteSeekBarStyle;

        private styleable() {
        }
    }
}
