package com.brasafen.checkout;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f060048;
        public static int purple_200 = 0x7f06049b;
        public static int purple_500 = 0x7f06049c;
        public static int purple_700 = 0x7f06049d;
        public static int teal_200 = 0x7f0604b9;
        public static int teal_700 = 0x7f0604ba;
        public static int white = 0x7f0604c9;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0803ca;
        public static int ic_launcher_foreground = 0x7f0803cb;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f110000;
        public static int ic_launcher_round = 0x7f110002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f150217;

        private string() {}
    }

    public static final class style {
        public static int Theme_BrasaFenCheckout = 0x7f160309;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f190000;
        public static int data_extraction_rules = 0x7f190001;

        private xml() {}
    }
}
