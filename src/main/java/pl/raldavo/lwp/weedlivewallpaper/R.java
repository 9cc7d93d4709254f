package pl.raldavo.lwp.weedlivewallpaper;

public final class R {
    public static final class array {
        public static final int pref_speed_entries = 2131034112;
        public static final int pref_speed_vals = 2131034113;
    }
    public static final class attr {
    }
    public static final class bool {
        public static final int isTablet = 2131165184;
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837504;
        public static final int thumbnail = 2130837505;
    }
    public static final class string {
        public static final int app_name = 2130968576;
        public static final int description = 2130968578;
        public static final int pref_speed = 2130968585;
        public static final int pref_summary_falling = 2130968586;
        public static final int pref_summary_low = 2130968582;
        public static final int pref_summary_move = 2130968580;
        public static final int pref_summary_pers = 2130968588;
        public static final int pref_summary_speed = 2130968584;
        public static final int pref_title_falling = 2130968587;
        public static final int pref_title_low = 2130968583;
        public static final int pref_title_move = 2130968581;
        public static final int pref_title_pers = 2130968589;
        public static final int title_activity_settings = 2130968579;
        public static final int wallpaper = 2130968577;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131099648;
        public static final int AppTheme = 2131099649;
    }
    public static final class xml {
        public static final int preferences = 2130903040;
        public static final int wallpaper = 2130903041;
    }
}
