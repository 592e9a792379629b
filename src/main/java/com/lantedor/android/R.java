package com.lantedor.android;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int app_background = 0x7f040002;
        public static int app_text = 0x7f040003;
    }
    public static final class drawable {
        private drawable() {}
        public static int app_icon = 0x7f060000;
        public static int ic_notification = 0x7f060001;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0b0000;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0d0000;
    }
}
