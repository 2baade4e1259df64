package com.torvalor.contracting;

public final class R {

    private R() {
    }

    public static final class color {
        public static int bg = 0x7f010000;
        public static int brand = 0x7f010001;
        public static int icon_bg = 0x7f010002;
        public static int muted = 0x7f010003;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_logo = 0x7f020000;
        public static int btn_retry = 0x7f020001;

        private drawable() {
        }
    }

    public static final class id {
        public static int error_overlay = 0x7f030000;
        public static int loading_overlay = 0x7f030001;
        public static int loading_text = 0x7f030002;
        public static int retry_button = 0x7f030003;
        public static int webview = 0x7f030004;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f040000;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_foreground = 0x7f050001;
        public static int ic_launcher_round = 0x7f050002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f060000;
        public static int connecting = 0x7f060001;
        public static int connecting_dots = 0x7f060002;
        public static int offline_message = 0x7f060003;
        public static int retry = 0x7f060004;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f070000;

        private style() {
        }
    }
}
