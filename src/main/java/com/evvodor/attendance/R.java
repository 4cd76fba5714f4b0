package com.evvodor.attendance;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int ic_launcher_background = 2131034210;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165330;
        public static int ic_launcher_foreground = 2131165331;
        public static int splash = 2131165414;
        public static int splash_logo_bg = 2131165415;
        private drawable() {}
    }

    public static final class id {
        public static int cancel_button = 2131230809;
        public static int config_pin = 2131230827;
        public static int database = 2131230840;
        public static int debug_log_button = 2131230842;
        public static int error = 2131230879;
        public static int loading = 2131230936;
        public static int login_button = 2131230937;
        public static int pairing_code_input = 2131231030;
        public static int password = 2131231036;
        public static int remember = 2131231051;
        public static int resolve_code_button = 2131231053;
        public static int save_button = 2131231061;
        public static int scan_config_button = 2131231066;
        public static int server_url = 2131231086;
        public static int settings_button = 2131231087;
        public static int test_conn_button = 2131231135;
        public static int title = 2131231154;
        public static int username = 2131231174;
        public static int version_text = 2131231175;
        private id() {}
    }

    public static final class layout {
        public static int activity_config = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_splash = 2131427359;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755056;
        public static int package_name = 2131755176;
        public static int title_activity_main = 2131755189;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;
        private style() {}
    }

    public static final class xml {
        public static int config = 2131951616;
        public static int file_paths = 2131951617;
        public static int network_security_config = 2131951618;
        public static int usb_device_filter = 2131951619;
        private xml() {}
    }
}
