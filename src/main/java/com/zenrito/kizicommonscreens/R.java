package com.zenrito.kizicommonscreens;

public final class R {
    public static final class drawable {
        public static final int background_back_home_page = 0x7f020002;
        public static final int back_play = 0x7f020000;
        public static final int back_xx = 0x7f020001;
        public static final int background_back_home_page_sad = 0x7f020003;
        public static final int happy_star_off = 0x7f020020;
        public static final int happy_star_on = 0x7f020021;
        public static final int exit = 0x7f02001e;
        public static final int feedback_bg = 0x7f02001f;
        public static final int rate_us_bg = 0x7f02002a;
        public static final int rate_us_btn_on = 0x7f02002c;
        public static final int rate_us_btn_off = 0x7f02002b;
        public static final int rate_us_feedback_btn = 0x7f02002d;
        public static final int rate_us_x_btn = 0x7f02002e;
        public static final int sad_star_off = 0x7f02002f;
        public static final int sad_star_on = 0x7f020030;
        public static final int star_off = 0x7f020033;
        public static final int star_on = 0x7f020034;
        public static final int splash = 0x7f020031;
        public static final int splash_land = 0x7f020032;
    }
    public static final class layout {
        public static final int thanks_dialog = 0x7f030004;
        public static final int rate_us = 0x7f030002;
        public static final int splash_layout = 0x7f030003;
        public static final int back_dialog = 0x7f030001;
    }
    public static final class id {
        public static final int main_back_main_layout = 0x7f0a001c;
        public static final int main_back_dialog_bg = 0x7f0a001d;
        public static final int main_back_play_btn = 0x7f0a001f;
        public static final int main_back_close_btn = 0x7f0a001e;
        public static final int imageView = 0x7f0a0020;
        public static final int main_back_exit_btn = 0x7f0a0021;
        public static final int dialog_layout = 0x7f0a0022;
        public static final int rate_bg = 0x7f0a0023;
        public static final int bgImage = 0x7f0a002c;
        public static final int linearLayout = 0x7f0a0025;
        public static final int star1 = 0x7f0a0026;
        public static final int star2 = 0x7f0a0027;
        public static final int star3 = 0x7f0a0028;
        public static final int star4 = 0x7f0a0029;
        public static final int star5 = 0x7f0a002a;
        public static final int btn_rate_us = 0x7f0a002b;
        public static final int close_dialog_btn = 0x7f0a0024;
        public static final int thanks_dialog_bg = 0x7f0a002d;
        public static final int close_thanks_dialog_btn = 0x7f0a002e;
        public static final int rate_us_feedback_btn = 0x7f0a002f;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
    }
    public static final class style {
        public static final int ThemeDialogCustom = 0x7f060000;
        public static final int kiziDialogTheme = 0x7f060001;
    }
}
