package com.sysatro.agent;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_agent = 2131165280;
        public static int bg_button_save  = 2131165263;
        public static int bg_button_start = 2131165264;
        public static int bg_button_stop  = 2131165265;
    }

    public static final class color {
        private color() {}
        public static int page_background     = 2131034193;
        public static int text_primary        = 2131034214;
        public static int button_save         = 2131034154;
        public static int button_save_pressed = 2131034155;
        public static int button_save_top     = 2131034157;
        public static int button_save_shadow  = 2131034156;
        public static int button_start         = 2131034158;
        public static int button_start_pressed = 2131034159;
        public static int button_start_top     = 2131034161;
        public static int button_start_shadow  = 2131034160;
        public static int button_stop          = 2131034162;
        public static int button_stop_pressed  = 2131034163;
        public static int button_stop_top      = 2131034165;
        public static int button_stop_shadow   = 2131034164;
        public static int button_highlight    = 2131034151;
        public static int button_text_light   = 2131034166;
    }

    public static final class id {
        private id() {}
        public static int etServerUrl         = 2131230807;
        public static int etAgentName         = 2131230806;
        public static int cbBatteryOptimization = 2131230789;
        public static int btnSave             = 2131230785;
        public static int btnStart            = 2131230786;
        public static int btnStop             = 2131230787;
        public static int tvStatus            = 2131230897;
        public static int tvRunningTest       = 2131230895;
        public static int tvServerHeartbeat   = 2131230896;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131492892;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131558405;
    }
}
