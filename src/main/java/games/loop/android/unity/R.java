package games.loop.android.unity;

public final class R {
    private R() {}
    
    public static final class id {
        private id() {}
        public static final int loop_notification = 0x7f070063;
        public static final int loop_notification_bg = 0x7f070064;
        public static final int loop_notification_icon = 0x7f070065;
        public static final int loop_notification_text = 0x7f070066;
    }
    
    public static final class drawable {
        private drawable() {}
        public static final int app_icon = 0x7f060055;
        public static final int bg_notification = 0x7f060056;
        public static final int common_signin_btn_icon_dark = 0x7f060082;
        public static final int common_signin_btn_icon_disabled_dark = 0x7f060083;
        public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f060084;
        public static final int common_signin_btn_icon_disabled_focus_light = 0x7f060085;
        public static final int common_signin_btn_icon_disabled_light = 0x7f060086;
        public static final int common_signin_btn_icon_focus_dark = 0x7f060087;
        public static final int common_signin_btn_icon_focus_light = 0x7f060088;
        public static final int common_signin_btn_icon_light = 0x7f060089;
        public static final int common_signin_btn_icon_normal_dark = 0x7f06008a;
        public static final int common_signin_btn_icon_normal_light = 0x7f06008b;
        public static final int common_signin_btn_icon_pressed_dark = 0x7f06008c;
        public static final int common_signin_btn_icon_pressed_light = 0x7f06008d;
        public static final int common_signin_btn_text_dark = 0x7f06008e;
        public static final int common_signin_btn_text_disabled_dark = 0x7f06008f;
        public static final int common_signin_btn_text_disabled_focus_dark = 0x7f060090;
        public static final int common_signin_btn_text_disabled_focus_light = 0x7f060091;
        public static final int common_signin_btn_text_disabled_light = 0x7f060092;
        public static final int common_signin_btn_text_focus_dark = 0x7f060093;
        public static final int common_signin_btn_text_focus_light = 0x7f060094;
        public static final int common_signin_btn_text_light = 0x7f060095;
        public static final int common_signin_btn_text_normal_dark = 0x7f060096;
        public static final int common_signin_btn_text_normal_light = 0x7f060097;
        public static final int common_signin_btn_text_pressed_dark = 0x7f060098;
        public static final int common_signin_btn_text_pressed_light = 0x7f060099;
        public static final int ic_launcher_background = 0x7f06009c;
        public static final int ic_launcher_foreground = 0x7f06009d;
        public static final int ic_notification_icon = 0x7f06009e;
        public static final int ic_plusone_medium_off_client = 0x7f06009f;
        public static final int ic_plusone_small_off_client = 0x7f0600a0;
        public static final int ic_plusone_standard_off_client = 0x7f0600a1;
        public static final int ic_plusone_tall_off_client = 0x7f0600a2;
        public static final int ic_stat_small_icon = 0x7f0600a3;
        public static final int powered_by_google_dark = 0x7f0600b9;
        public static final int powered_by_google_light = 0x7f0600ba;
    }
    
    public static final class layout {
        private layout() {}
        public static final int loop_notification = 0x7f090021;
    }
    
    public static final class mipmap {
        private mipmap() {}
        public static final int app_icon = 0x7f0a0000;
        public static final int ic_launcher_background = 0x7f0a0002;
        public static final int ic_launcher_foreground = 0x7f0a0003;
    }
}
