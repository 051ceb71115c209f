package de.privora.wetterarchiv;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int widget_root = 2130903045;
        public static int widget_icon = 2130903042;
        public static int widget_temp = 2130903046;
        public static int widget_humidity = 2130903041;
        public static int widget_rain = 2130903044;
        public static int widget_wind = 2130903049;
        public static int widget_pressure = 2130903043;
        public static int widget_condition = 2130903040;
        public static int widget_warning = 2130903048;
        public static int widget_updated = 2130903047;
    }

    public static final class layout {
        private layout() {}
        public static int weather_widget = 2130968576;
    }

    public static final class xml {
        private xml() {}
        public static int weather_widget_info = 2131230720;
    }

    public static final class drawable {
        private drawable() {}
        public static int widget_bg = 2130837507;
        public static int ic_weather = 2130837506;
        public static int ic_warning_notification = 2130837505;
        public static int ic_launcher_foreground = 2130837504;

    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131034112;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131099648;
        public static int widget_description = 2131099649;
    }

    public static final class color {
        private color() {}
        public static int icon_blue = 2130771968;
        public static int transparent = 2130771969;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131165184;
    }
}
