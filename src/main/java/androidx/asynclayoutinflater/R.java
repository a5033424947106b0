package androidx.asynclayoutinflater;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 2130968631;
        public static int font = 2130969246;
        public static int fontProviderAuthority = 2130969248;
        public static int fontProviderCerts = 2130969249;
        public static int fontProviderFetchStrategy = 2130969251;
        public static int fontProviderFetchTimeout = 2130969252;
        public static int fontProviderPackage = 2130969253;
        public static int fontProviderQuery = 2130969254;
        public static int fontStyle = 2130969256;
        public static int fontVariationSettings = 2130969257;
        public static int fontWeight = 2130969258;
        public static int ttcIndex = 2130970265;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131100810;
        public static int notification_icon_bg_color = 2131100811;
        public static int ripple_material_light = 2131100831;
        public static int secondary_text_default_material_light = 2131100833;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165328;
        public static int compat_button_inset_vertical_material = 2131165329;
        public static int compat_button_padding_horizontal_material = 2131165330;
        public static int compat_button_padding_vertical_material = 2131165331;
        public static int compat_control_corner_material = 2131165332;
        public static int compat_notification_large_icon_max_height = 2131165333;
        public static int compat_notification_large_icon_max_width = 2131165334;
        public static int notification_action_icon_size = 2131166496;
        public static int notification_action_text_size = 2131166497;
        public static int notification_big_circle_margin = 2131166498;
        public static int notification_content_margin_start = 2131166499;
        public static int notification_large_icon_height = 2131166500;
        public static int notification_large_icon_width = 2131166501;
        public static int notification_main_column_padding_top = 2131166502;
        public static int notification_media_narrow_margin = 2131166503;
        public static int notification_right_icon_size = 2131166504;
        public static int notification_right_side_padding_top = 2131166505;
        public static int notification_small_icon_background_padding = 2131166506;
        public static int notification_small_icon_size_as_large = 2131166507;
        public static int notification_subtext_size = 2131166508;
        public static int notification_top_pad = 2131166509;
        public static int notification_top_pad_large_text = 2131166510;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131232299;
        public static int notification_bg = 2131232300;
        public static int notification_bg_low = 2131232301;
        public static int notification_bg_low_normal = 2131232302;
        public static int notification_bg_low_pressed = 2131232303;
        public static int notification_bg_normal = 2131232304;
        public static int notification_bg_normal_pressed = 2131232305;
        public static int notification_icon_background = 2131232306;
        public static int notification_template_icon_bg = 2131232308;
        public static int notification_template_icon_low_bg = 2131232309;
        public static int notification_tile_bg = 2131232310;
        public static int notify_panel_notification_icon_bg = 2131232313;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 2131427467;
        public static int action_divider = 2131427469;
        public static int action_image = 2131427471;
        public static int action_text = 2131427477;
        public static int actions = 2131427478;
        public static int async = 2131427519;
        public static int blocking = 2131427552;
        public static int chronometer = 2131427771;
        public static int forever = 2131428722;
        public static int icon = 2131428828;
        public static int icon_group = 2131428829;
        public static int info = 2131428882;
        public static int italic = 2131428905;
        public static int line1 = 2131429575;
        public static int line3 = 2131429576;
        public static int normal = 2131430588;
        public static int notification_background = 2131430590;
        public static int notification_main_column = 2131430591;
        public static int notification_main_column_container = 2131430592;
        public static int right_icon = 2131430757;
        public static int right_side = 2131430759;
        public static int tag_transition_group = 2131431435;
        public static int tag_unhandled_key_event_manager = 2131431436;
        public static int tag_unhandled_key_listeners = 2131431437;
        public static int text = 2131431440;
        public static int text2 = 2131431441;
        public static int time = 2131431464;
        public static int title = 2131431467;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131492940;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 2131624731;
        public static int notification_action_tombstone = 2131624732;
        public static int notification_template_custom_big = 2131624739;
        public static int notification_template_icon_group = 2131624740;
        public static int notification_template_part_chronometer = 2131624744;
        public static int notification_template_part_time = 2131624745;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2132087252;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2132148783;
        public static int TextAppearance_Compat_Notification_Info = 2132148784;
        public static int TextAppearance_Compat_Notification_Line2 = 2132148786;
        public static int TextAppearance_Compat_Notification_Time = 2132148789;
        public static int TextAppearance_Compat_Notification_Title = 2132148791;
        public static int Widget_Compat_NotificationActionContainer = 2132149198;
        public static int Widget_Compat_NotificationActionText = 2132149199;

        private style() {
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int FontFamilyFont_android_font;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968631, 2130969487};
        public static int[] FontFamily = {2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969246, 2130969256, 2130969257, 2130969258, 2130970265};
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }
}
