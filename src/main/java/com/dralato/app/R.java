package com.dralato.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f060022;
        public static int purple_200 = 0x7f06004d;
        public static int purple_500 = 0x7f06004e;
        public static int purple_700 = 0x7f06004f;
        public static int teal_200 = 0x7f06005c;
        public static int teal_700 = 0x7f06005d;
        public static int white = 0x7f060062;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f080066;
        public static int ic_launcher_foreground = 0x7f080067;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int relay_notification_text = 0x7f0e0064;
        public static int relay_notification_title = 0x7f0e0065;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Dralato = 0x7f0f010d;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int file_paths = 0x7f110002;

        private xml() {
        }
    }
}
