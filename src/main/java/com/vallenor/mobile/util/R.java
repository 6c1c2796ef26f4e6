package com.vallenor.mobile.util;

public final class R {

    public static final class array {
        public static final int rendering_templateIds = 2131230720;
    }

    public static final class attr {
        public static final int ContentTextBackground = 2130771968;
        public static final int RemoveBackground = 2130771969;
        public static final int RotateBackground = 2130771970;
        public static final int TextSizeLessBackground = 2130771972;
        public static final int TextSizeMoreBackground = 2130771971;
    }

    public static final class color {
        public static final int bg_rendering_5r_collage = 2131296262;
    }

    public static final class drawable {
        public static final int alert_64 = 2130837508;
        public static final int box_bg = 2130837520;
        public static final int bt_cancel = 2130837521;
        public static final int bt_edit = 2130837522;
        public static final int bt_edit_selected = 2130837523;
        public static final int bt_edit_unselected = 2130837524;
        public static final int bt_rotate_right = 2130837527;
        public static final int bt_rotate_selected = 2130837528;
        public static final int bt_rotate_unselected = 2130837529;
        public static final int btmbar = 2130837530;
        public static final int button_cancel = 2130837541;
        public static final int button_cancel_sl = 2130837542;
        public static final int collage_1_1 = 2130837546;
        public static final int collage_2_1 = 2130837547;
        public static final int collage_2_2 = 2130837548;
        public static final int collage_3_1 = 2130837549;
        public static final int collage_3_2 = 2130837550;
        public static final int collage_3_3 = 2130837551;
        public static final int collage_3_4 = 2130837552;
        public static final int collage_3_5 = 2130837553;
        public static final int collage_4_1 = 2130837554;
        public static final int collage_4_2 = 2130837555;
        public static final int collage_4_3 = 2130837556;
        public static final int collage_4_4 = 2130837557;
        public static final int collage_5_1 = 2130837558;
        public static final int collage_5_2 = 2130837559;
        public static final int collage_5_3 = 2130837560;
        public static final int collage_5_4 = 2130837561;
        public static final int d_shadow = 2130837568;
        public static final int default_thumb = 2130837569;
        public static final int edit_pic_line = 2130837574;
        public static final int edit_pic_line_on = 2130837575;
        public static final int edit_pic_line_range = 2130837576;
        public static final int ic_launcher = 2130837646;
        public static final int image_broken = 2130837705;
        public static final int layout01 = 2130837709;
        public static final int layout01_sl = 2130837710;
        public static final int layout02 = 2130837711;
        public static final int layout02_sl = 2130837712;
        public static final int layout03 = 2130837713;
        public static final int layout03_sl = 2130837714;
        public static final int layout04 = 2130837715;
        public static final int layout04_sl = 2130837716;
        public static final int layout05 = 2130837717;
        public static final int layout05_sl = 2130837718;
        public static final int layout06 = 2130837719;
        public static final int layout06_sl = 2130837720;
        public static final int layout07 = 2130837721;
        public static final int layout07_sl = 2130837722;
        public static final int layout08 = 2130837723;
        public static final int layout08_sl = 2130837724;
        public static final int layout09 = 2130837725;
        public static final int layout09_sl = 2130837726;
        public static final int layout10 = 2130837728;
        public static final int layout10_sl = 2130837729;
        public static final int layout11 = 2130837730;
        public static final int layout11_sl = 2130837731;
        public static final int layout12 = 2130837732;
        public static final int layout12_sl = 2130837733;
        public static final int layout13 = 2130837734;
        public static final int layout13_sl = 2130837735;
        public static final int layout14 = 2130837736;
        public static final int layout14_sl = 2130837737;
        public static final int layout15 = 2130837738;
        public static final int layout15_sl = 2130837739;
        public static final int layout16 = 2130837740;
        public static final int layout16_sl = 2130837741;
        public static final int message_delete = 2130837783;
        public static final int midbar = 2130837784;
        public static final int resolution_alert = 2130837821;
        public static final int topbar = 2130837855;
    }

    public static final class id {
        public static final int cancel_toast = 2131427593;
        public static final int ibtnRemove = 2131427573;
        public static final int ibtnRotate = 2131427443;
        public static final int ibtnTextSizeLess = 2131427606;
        public static final int ibtnTextSizeMore = 2131427605;
        public static final int rotate_text_key1 = 2131427339;
        public static final int rotate_text_key2 = 2131427340;
        public static final int rotate_text_rect = 2131427341;
        public static final int text_view = 2131427592;
        public static final int tvContent = 2131427395;
    }

    public static final class integer {
        public static final int collage_undo_maximum = 2131492880;
        public static final int edit_undo_maximum = 2131492881;
    }

    public static final class layout {
        public static final int toast = 2130903092;
        public static final int view_textview = 2130903096;
    }

    public static final class string {
        public static final int app_name = 2131099830;
        public static final int cmd_support_inch_cm = 2131099831;
        public static final int collage_print = 2131099648;
        public static final int common_print = 2131099649;
        public static final int customized_print = 2131099650;
        public static final int d_loading = 2131099651;
        public static final int dialog_alert_title = 2131099652;
        public static final int dialog_btn_ok = 2131099653;
        public static final int greet_print = 2131099654;
        public static final int hint_wait_upload_channel = 2131099655;
        public static final int l_size35_left = 2131099656;
        public static final int l_size46_left = 2131099657;
        public static final int l_size57_left = 2131099658;
        public static final int l_size68_left = 2131099659;
        public static final int photo_print = 2131099660;
        public static final int sps_isnoritsu_3r = 2131099837;
        public static final int sps_printer_info_model = 2131099838;
        public static final int sps_printer_info_paper = 2131099839;
        public static final int sps_printer_info_size = 2131099840;
        public static final int spsn_pm_ip = 2131099841;
        public static final int spsn_pm_ip_contenturl = 2131099842;
        public static final int spsn_pm_port = 2131099843;
        public static final int txt_failded_to_print = 2131099661;
        public static final int txt_hs_name = 2131099662;
        public static final int txt_hs_order_no = 2131099663;
        public static final int txt_hs_sheet = 2131099664;
        public static final int txt_hs_summary = 2131099665;
        public static final int txt_hs_tel = 2131099666;
        public static final int txt_hs_time = 2131099667;
        public static final int txt_job_status_failed = 2131099668;
        public static final int txt_job_status_locked = 2131099669;
        public static final int txt_job_status_printing = 2131099670;
        public static final int txt_job_status_sending = 2131099671;
        public static final int txt_job_status_sent = 2131099672;
        public static final int txt_job_status_waiting = 2131099673;
        public static final int txt_printer_icc_file = 2131099674;
        public static final int txt_printer_model_name = 2131099675;
        public static final int txt_printer_support_size = 2131099676;
        public static final int txt_printhub_address = 2131099677;
        public static final int txt_printhub_model = 2131099678;
        public static final int txt_printhub_name = 2131099679;
        public static final int txt_printhub_url = 2131099680;
        public static final int txt_printhub_version = 2131099681;
        public static final int txt_rendering_image = 2131099682;
        public static final int txt_save_edit_picture_bitmap_not_exist = 2131099683;
        public static final int txt_save_edit_picture_save_erro = 2131099684;
        public static final int txt_save_edit_picture_sdcard_not_available = 2131099685;
        public static final int txt_warning_background_file_erro = 2131099686;
        public static final int txt_warning_background_file_not_exist = 2131099846;
        public static final int txt_warning_less_hole = 2131099847;
        public static final int txt_warning_rotat_wait = 2131099848;
        public static final int txt_title = 2131099844;
        public static final int txt_token = 2131099845;
        public static final int warn_render_image_failed = 2131099687;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
    }

    public static final class styleable {
        public static final int[] FloatTexts = {attr.ContentTextBackground, attr.RemoveBackground, attr.RotateBackground, attr.TextSizeMoreBackground, attr.TextSizeLessBackground};
        public static final int FloatTexts_ContentTextBackground = 0;
        public static final int FloatTexts_RemoveBackground = 1;
        public static final int FloatTexts_RotateBackground = 2;
        public static final int FloatTexts_TextSizeLessBackground = 4;
        public static final int FloatTexts_TextSizeMoreBackground = 3;
    }
}
