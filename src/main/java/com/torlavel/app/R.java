package com.torlavel.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131755036;
        public static int title_activity_main = 2131755199;
        public static int package_name = 2131755186;
        public static int custom_url_scheme = 2131755075;
        public static int torlavel_widget_label = 2131755052;
        public static int torlavel_widget_desc = 2131755051;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;

        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034221;

        private color() {}
    }

    public static final class id {
        public static int widget_root = 2131231192;
        public static int title = 2131231160;
        public static int subtitle = 2131231127;
        public static int cell1 = 2131230814;
        public static int cell1_name = 2131230815;
        public static int cell1_value = 2131230816;
        public static int cell2 = 2131230817;
        public static int cell2_name = 2131230818;
        public static int cell2_value = 2131230819;
        public static int cell3 = 2131230820;
        public static int cell3_name = 2131230821;
        public static int cell3_value = 2131230822;
        public static int cell4 = 2131230823;
        public static int cell4_name = 2131230824;
        public static int cell4_value = 2131230825;
        public static int btn_fuel = 2131230810;
        public static int btn_home = 2131230811;

        private id() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165356;
        public static int ic_launcher_foreground = 2131165357;
        public static int ic_stat_torlavel = 2131165366;
        public static int splash = 2131165442;
        public static int torlavel_widget_bg = 2131165314;
        public static int torlavel_widget_cell = 2131165317;
        public static int torlavel_widget_btn = 2131165315;
        public static int torlavel_widget_btn2 = 2131165316;

        private drawable() {}
    }

    public static final class xml {
        public static int torlavel_widget_info = 2131951616;
        public static int file_paths = 2131951618;
        public static int config = 2131951617;

        private xml() {}
    }

    public static final class layout {
        public static int torlavel_widget = 2131427359;
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;

        private style() {}
    }
}
