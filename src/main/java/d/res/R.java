package d.res;

@SuppressWarnings("WeakerAccess")
public final class R {

    private R() {

    }

    public static final class styleable {

        public static final int[] Res_f869b0ab_Font = {
                R.attr.res_f869b0ab__display_name,
                R.attr.res_f869b0ab__dx,
                R.attr.res_f869b0ab__dy,
                R.attr.res_f869b0ab__font__style,
                R.attr.res_f869b0ab__padding_bottom,
                R.attr.res_f869b0ab__padding_left,
                R.attr.res_f869b0ab__padding_right,
                R.attr.res_f869b0ab__padding_top,
                R.attr.res_f869b0ab__uri
        };
        public static final int Res_f869b0ab_Font_res_f869b0ab__display_name = 0;
        public static final int Res_f869b0ab_Font_res_f869b0ab__dx = 1;
        public static final int Res_f869b0ab_Font_res_f869b0ab__dy = 2;
        public static final int Res_f869b0ab_Font_res_f869b0ab__font__style = 3;
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_bottom = 4;
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_left = 5;
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_right = 6;
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_top = 7;
        public static final int Res_f869b0ab_Font_res_f869b0ab__uri = 8;

        private styleable() {

        }
    }

    public static final class attr {

        public static final int res_f869b0ab__display_name = 0x7f0301f6;
        public static final int res_f869b0ab__dx = 0x7f0301f7;
        public static final int res_f869b0ab__dy = 0x7f0301f8;
        public static final int res_f869b0ab__font = 0x7f0301f9;
        public static final int res_f869b0ab__font__style = 0x7f0301fa;
        public static final int res_f869b0ab__fonts = 0x7f0301fb;
        public static final int res_f869b0ab__padding_bottom = 0x7f0301fc;
        public static final int res_f869b0ab__padding_left = 0x7f0301fd;
        public static final int res_f869b0ab__padding_right = 0x7f0301fe;
        public static final int res_f869b0ab__padding_top = 0x7f0301ff;
        public static final int res_f869b0ab__uri = 0x7f030200;

        private attr() {

        }
    }

    public static final class style {

        public static final int Res_F869B0AB__BaseThemeHelper_Translucent_NoActionBar = 0x7f120115;
        public static final int Res_F869B0AB__BaseTheme_Translucent_NoActionBar = 0x7f120116;
        public static final int Res_F869B0AB__Theme_Translucent_NoActionBar = 0x7f120117;

        private style() {

        }
    }

    public static final class bool {

        public static final int res_f869b0ab__apis__10_plus = 0x7f040010;
        public static final int res_f869b0ab__apis__11_plus = 0x7f040011;
        public static final int res_f869b0ab__apis__12_plus = 0x7f040012;
        public static final int res_f869b0ab__apis__13_plus = 0x7f040013;
        public static final int res_f869b0ab__apis__14_plus = 0x7f040014;
        public static final int res_f869b0ab__apis__15_plus = 0x7f040015;
        public static final int res_f869b0ab__apis__16_plus = 0x7f040016;
        public static final int res_f869b0ab__apis__17_plus = 0x7f040017;
        public static final int res_f869b0ab__apis__18_plus = 0x7f040018;
        public static final int res_f869b0ab__apis__19_plus = 0x7f040019;
        public static final int res_f869b0ab__apis__20_plus = 0x7f04001a;
        public static final int res_f869b0ab__apis__21_plus = 0x7f04001b;
        public static final int res_f869b0ab__apis__22_plus = 0x7f04001c;
        public static final int res_f869b0ab__apis__23_plus = 0x7f04001d;
        public static final int res_f869b0ab__apis__24_plus = 0x7f04001e;
        public static final int res_f869b0ab__apis__25_plus = 0x7f04001f;
        public static final int res_f869b0ab__apis__26_plus = 0x7f040020;
        public static final int res_f869b0ab__apis__27_plus = 0x7f040021;
        public static final int res_f869b0ab__apis__28_plus = 0x7f040022;
        public static final int res_f869b0ab__apis__29_plus = 0x7f040023;
        public static final int res_f869b0ab__apis__30_plus = 0x7f040024;
        public static final int res_f869b0ab__apis__4_plus = 0x7f040025;
        public static final int res_f869b0ab__apis__5_plus = 0x7f040026;
        public static final int res_f869b0ab__apis__6_plus = 0x7f040027;
        public static final int res_f869b0ab__apis__7_plus = 0x7f040028;
        public static final int res_f869b0ab__apis__8_plus = 0x7f040029;
        public static final int res_f869b0ab__apis__9_plus = 0x7f04002a;
        public static final int res_f869b0ab__apis__less_than_10 = 0x7f04002b;
        public static final int res_f869b0ab__apis__less_than_11 = 0x7f04002c;
        public static final int res_f869b0ab__apis__less_than_12 = 0x7f04002d;
        public static final int res_f869b0ab__apis__less_than_13 = 0x7f04002e;
        public static final int res_f869b0ab__apis__less_than_14 = 0x7f04002f;
        public static final int res_f869b0ab__apis__less_than_15 = 0x7f040030;
        public static final int res_f869b0ab__apis__less_than_16 = 0x7f040031;
        public static final int res_f869b0ab__apis__less_than_17 = 0x7f040032;
        public static final int res_f869b0ab__apis__less_than_18 = 0x7f040033;
        public static final int res_f869b0ab__apis__less_than_19 = 0x7f040034;
        public static final int res_f869b0ab__apis__less_than_20 = 0x7f040035;
        public static final int res_f869b0ab__apis__less_than_21 = 0x7f040036;
        public static final int res_f869b0ab__apis__less_than_22 = 0x7f040037;
        public static final int res_f869b0ab__apis__less_than_23 = 0x7f040038;
        public static final int res_f869b0ab__apis__less_than_24 = 0x7f040039;
        public static final int res_f869b0ab__apis__less_than_25 = 0x7f04003a;
        public static final int res_f869b0ab__apis__less_than_26 = 0x7f04003b;
        public static final int res_f869b0ab__apis__less_than_27 = 0x7f04003c;
        public static final int res_f869b0ab__apis__less_than_28 = 0x7f04003d;
        public static final int res_f869b0ab__apis__less_than_29 = 0x7f04003e;
        public static final int res_f869b0ab__apis__less_than_30 = 0x7f04003f;
        public static final int res_f869b0ab__apis__less_than_4 = 0x7f040040;
        public static final int res_f869b0ab__apis__less_than_5 = 0x7f040041;
        public static final int res_f869b0ab__apis__less_than_6 = 0x7f040042;
        public static final int res_f869b0ab__apis__less_than_7 = 0x7f040043;
        public static final int res_f869b0ab__apis__less_than_8 = 0x7f040044;
        public static final int res_f869b0ab__apis__less_than_9 = 0x7f040045;

        private bool() {

        }
    }

    public static final class integer {

        public static final int res_f869b0ab__menu_order__max = 0x7f0a001b;

        private integer() {

        }
    }

    public static final class dimen {

        public static final int res_f869b0ab__action_icon__size = 0x7f06019d;
        public static final int res_f869b0ab__app_widget__margin = 0x7f06019e;

        public static final int res_f869b0ab__app_widget__min_width_1_cell = 0x7f06019f;

        public static final int res_f869b0ab__app_widget__min_width_1p5_cells = 0x7f0601a0;

        public static final int res_f869b0ab__app_widget__min_width_2_cells = 0x7f0601a1;

        public static final int res_f869b0ab__app_widget__min_width_2p5_cells = 0x7f0601a2;

        public static final int res_f869b0ab__app_widget__min_width_3_cells = 0x7f0601a3;

        public static final int res_f869b0ab__app_widget__min_width_3p5_cells = 0x7f0601a4;

        public static final int res_f869b0ab__app_widget__min_width_4_cells = 0x7f0601a5;

        public static final int res_f869b0ab__app_widget__min_width_5_cells = 0x7f0601a6;
        public static final int res_f869b0ab__app_widget__min_width_6_cells = 0x7f0601a7;
        public static final int res_f869b0ab__text_size__min = 0x7f0601a8;
        public static final int res_f869b0ab__text_size__small = 0x7f0601a9;

        private dimen() {

        }
    }

}
