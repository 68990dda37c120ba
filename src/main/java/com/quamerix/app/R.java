package com.quamerix.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034183;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int splash = 2131165317;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    public static final class raw {
        public static int generic_call = 2131558401;
        public static int order_cancelled = 2131558402;
        public static int order_incoming = 2131558403;
        public static int order_updated = 2131558404;
        public static int table_1 = 2131558405;
        public static int table_10 = 2131558406;
        public static int table_11 = 2131558407;
        public static int table_12 = 2131558408;
        public static int table_13 = 2131558409;
        public static int table_14 = 2131558410;
        public static int table_15 = 2131558411;
        public static int table_16 = 2131558412;
        public static int table_17 = 2131558413;
        public static int table_18 = 2131558414;
        public static int table_19 = 2131558415;
        public static int table_2 = 2131558416;
        public static int table_20 = 2131558417;
        public static int table_21 = 2131558418;
        public static int table_22 = 2131558419;
        public static int table_23 = 2131558420;
        public static int table_24 = 2131558421;
        public static int table_25 = 2131558422;
        public static int table_3 = 2131558423;
        public static int table_4 = 2131558424;
        public static int table_5 = 2131558425;
        public static int table_6 = 2131558426;
        public static int table_7 = 2131558427;
        public static int table_8 = 2131558428;
        public static int table_9 = 2131558429;
        public static int zone_indoor = 2131558430;
        public static int zone_outdoor = 2131558431;
        public static int zone_rooftop = 2131558432;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623991;
        public static int gcm_defaultSenderId = 2131623996;
        public static int google_api_key = 2131623997;
        public static int google_app_id = 2131623998;
        public static int google_crash_reporting_api_key = 2131623999;
        public static int google_storage_bucket = 2131624000;
        public static int package_name = 2131624002;
        public static int project_id = 2131624003;
        public static int title_activity_main = 2131624006;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;

        private xml() {}
    }
}
