package com.eltevel.pistontrap;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034147;
        public static int purple_200 = 2131035077;
        public static int purple_500 = 2131035078;
        public static int purple_700 = 2131035079;
        public static int teal_200 = 2131035092;
        public static int teal_700 = 2131035093;
        public static int white = 2131035096;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165355;
        public static int ic_launcher_foreground = 2131165356;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class string {
        public static int admob_app_id = 2131755035;
        public static int admob_app_open_id = 2131755036;
        public static int admob_banner_id = 2131755037;
        public static int admob_interstitial_id = 2131755038;
        public static int admob_rewarded_id = 2131755039;
        public static int app_name = 2131755041;
        public static int gcm_defaultSenderId = 2131755093;
        public static int google_api_key = 2131755094;
        public static int google_app_id = 2131755095;
        public static int google_crash_reporting_api_key = 2131755096;
        public static int google_storage_bucket = 2131755097;
        public static int project_id = 2131755240;
        private string() {}
    }

    public static final class style {
        public static int Theme_TrapCraft = 2131821394;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int gma_ad_services_config = 2131951618;
        private xml() {}
    }
}
