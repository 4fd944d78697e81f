package br.com.ralratro.tv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bg_dark = 2130903042;
        public static int code_border = 2130903045;
        public static int code_box = 2130903046;
        public static int cyan = 2130903047;
        public static int muted = 2130903055;
        public static int navy = 2130903056;
        public static int text = 2130903059;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner = 2131034112;
        public static int bg_bottom_bar = 2131034113;
        public static int bg_code_box = 2131034114;
        public static int bg_logo_card = 2131034115;
        public static int bg_pairing = 2131034116;
        public static int bg_qr_card = 2131034117;
        public static int bg_step = 2131034118;
        public static int dot = 2131034119;
        public static int logo_tela_facil = 2131034207;
        public static int tv_icon = 2131034221;
    }

    public static final class id {
        private id() {}

        public static int canvas = 2131165227;
        public static int code = 2131165230;
        public static int connDot = 2131165231;
        public static int connText = 2131165232;
        public static int content = 2131165233;
        public static int empty = 2131165236;
        public static int emptyDetail = 2131165237;
        public static int emptyTitle = 2131165238;
        public static int image = 2131165299;
        public static int imageBlur = 2131165300;
        public static int pairing = 2131165315;
        public static int panelUrl = 2131165316;
        public static int qr = 2131165318;
        public static int root = 2131165321;
        public static int stage = 2131165323;
        public static int steps = 2131165324;
        public static int suspended = 2131165326;
        public static int suspendedContact = 2131165327;
        public static int suspendedDevice = 2131165328;
        public static int suspendedFooter = 2131165329;
        public static int suspendedMessage = 2131165330;
        public static int suspendedTitle = 2131165331;
        public static int tickerBar = 2131165350;
        public static int tickerClock = 2131165351;
        public static int tickerLogo = 2131165352;
        public static int tickerLogoBox = 2131165353;
        public static int tickerText = 2131165354;
        public static int tickerWeather = 2131165355;
        public static int title = 2131165357;
        public static int video = 2131165358;
        public static int waiting = 2131165362;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131296256;
        public static int view_pairing = 2131296276;
        public static int view_player = 2131296277;
        public static int view_suspended = 2131296278;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
    }

    public static final class string {
        private string() {}

        public static int accessibility_description = 2131492864;
        public static int app_name = 2131492866;
    }

    public static final class style {
        private style() {}

        public static int Theme_RalraTro = 2131558437;
    }

    public static final class xml {
        private xml() {}

        public static int accessibility = 2131689472;
        public static int device_admin = 2131689473;
    }
}
