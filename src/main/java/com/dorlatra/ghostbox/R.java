package com.dorlatra.ghostbox;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int fade_in = 2130771996;

        private anim() {
        }
    }

    public static final class array {
        public static int com_google_android_gms_fonts_certs = 2130903040;
        public static int com_google_android_gms_fonts_certs_dev = 2130903041;
        public static int com_google_android_gms_fonts_certs_prod = 2130903042;
        public static int preloaded_fonts = 2130903044;

        private array() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int blue = 2131099682;
        public static int ic_launcher_background = 2131099767;
        public static int orange = 2131100425;
        public static int white = 2131100448;

        private color() {
        }
    }

    public static final class drawable {
        public static int arrow_left = 2131230843;
        public static int arrow_right = 2131230844;
        public static int background = 2131230847;
        public static int baseline_circle_24 = 2131230848;
        public static int baseline_help_24 = 2131230849;
        public static int baseline_menu_24 = 2131230850;
        public static int baseline_play_circle_filled_24 = 2131230851;
        public static int baseline_power_settings_new_24 = 2131230852;
        public static int baseline_power_settings_new_24_on = 2131230853;
        public static int baseline_radar_24 = 2131230854;
        public static int baseline_radio_24 = 2131230855;
        public static int baseline_settings_24 = 2131230856;
        public static int baseline_stop_circle_24 = 2131230857;
        public static int baseline_surround_sound_24 = 2131230858;
        public static int coffee = 2131230867;
        public static int emf_circle = 2131230892;
        public static int five = 2131230974;
        public static int four = 2131230975;
        public static int hand = 2131230978;
        public static int hand1 = 2131230979;
        public static int hand2 = 2131230980;
        public static int hand3 = 2131230981;
        public static int ic_launcher_background = 2131230992;
        public static int ic_launcher_foreground = 2131230993;
        public static int ic_settings = 2131231002;
        public static int lightbulb_connected = 2131231004;
        public static int lightbulb_connecting = 2131231005;
        public static int lightbulb_none = 2131231006;
        public static int one = 2131231081;
        public static int three = 2131231083;
        public static int thumb_skull = 2131231084;
        public static int two = 2131231087;

        private drawable() {
        }
    }

    public static final class font {
        public static int creepster = 2131296256;
        public static int eater = 2131296257;
        public static int frijole = 2131296258;
        public static int nanum_brush_script = 2131296259;
        public static int nosifer = 2131296260;

        private font() {
        }
    }

    public static final class id {
        public static int about_us = 2131361812;
        public static int adViewBannerMainActivity = 2131361870;
        public static int animationView = 2131361881;
        public static int btnContinentChooser = 2131361909;
        public static int btnDecrease = 2131361910;
        public static int btnIncrease = 2131361911;
        public static int btnMenu = 2131361912;
        public static int btnSettings = 2131361913;
        public static int drawerLayout = 2131361983;
        public static int email = 2131361993;
        public static int fadingImageView = 2131362055;
        public static int frameLayout = 2131362073;
        public static int glowingEdgeView = 2131362079;
        public static int help = 2131362088;
        public static int imgviewEmf = 2131362103;
        public static int imgviewEmf2 = 2131362104;
        public static int indicator = 2131362108;
        public static int ivLightbulb = 2131362115;
        public static int ivLightbulb2 = 2131362116;
        public static int ivLightbulb3 = 2131362117;
        public static int ivLightbulb4 = 2131362118;
        public static int label = 2131362121;
        public static int linearLayout = 2131362131;
        public static int linearLayout2 = 2131362132;
        public static int linearLayout3 = 2131362133;
        public static int navigationView = 2131362201;
        public static int otherApps = 2131362241;
        public static int playButton = 2131362257;
        public static int premium = 2131362261;
        public static int progressBarSpeed = 2131362263;
        public static int rate = 2131362267;
        public static int switchFrequency = 2131362347;
        public static int switchRandomSearch = 2131362348;
        public static int switchReverbEcho = 2131362349;
        public static int switchReverseSearch = 2131362350;
        public static int switchSecondStream = 2131362351;
        public static int tvSelectedContinent = 2131362402;
        public static int versionTextView = 2131362408;
        public static int view_pager = 2131362413;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_about_us = 2131558428;
        public static int activity_main = 2131558429;
        public static int navigation_header = 2131558514;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu = 2131689472;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int africa = 2131886080;
        public static int asia = 2131886081;
        public static int default_stations = 2131886084;
        public static int europe = 2131886085;
        public static int ghostfrequency = 2131886088;
        public static int north_america = 2131886089;
        public static int oceania = 2131886090;
        public static int south_america = 2131886091;
        public static int white_noise_json = 2131886092;
        public static int whitenoise = 2131886093;

        private raw() {
        }
    }

    public static final class string {
        public static int _18_98hz = 2131951616;
        public static int about_us = 2131951644;
        public static int ad_free_version = 2131951645;
        public static int animation = 2131951647;
        public static int app_name = 2131951648;
        public static int app_version = 2131951649;
        public static int buy_me_a_beer = 2131951657;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951669;
        public static int decrease_speed = 2131951689;
        public static int default_web_client_id = 2131951690;
        public static int echo_reverb = 2131951691;
        public static int email_developer = 2131951692;
        public static int emf = 2131951693;
        public static int gcm_defaultSenderId = 2131951754;
        public static int ghost_box_free_version = 2131951755;
        public static int google_api_key = 2131951756;
        public static int google_app_id = 2131951757;
        public static int google_crash_reporting_api_key = 2131951758;
        public static int google_storage_bucket = 2131951759;
        public static int help = 2131951760;
        public static int increase_speed = 2131951763;
        public static int lightbulb = 2131951765;
        public static int menu = 2131951804;
        public static int other_apps = 2131951881;
        public static int play_button = 2131951887;
        public static int project_id = 2131951888;
        public static int random_search = 2131951889;
        public static int rate_app = 2131951890;
        public static int reverb = 2131951891;
        public static int reverb_and_echo_effect = 2131951892;
        public static int reverse_search = 2131951893;
        public static int scanning_speed = 2131951901;
        public static int scrolling_speed = 2131951902;
        public static int second_radio = 2131951907;
        public static int speed = 2131951910;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_GhostBox = 2132017241;
        public static int Theme_GhostBox = 2132017741;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132148224;
        public static int data_extraction_rules = 2132148226;
        public static int network_security_config = 2132148230;

        private xml() {
        }
    }
}
