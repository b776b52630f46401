package androidx.viewpager;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int alpha = 2130968620;
        public static final int font = 2130969034;
        public static final int fontProviderAuthority = 2130969036;
        public static final int fontProviderCerts = 2130969037;
        public static final int fontProviderFetchStrategy = 2130969039;
        public static final int fontProviderFetchTimeout = 2130969040;
        public static final int fontProviderPackage = 2130969041;
        public static final int fontProviderQuery = 2130969042;
        public static final int fontStyle = 2130969044;
        public static final int fontVariationSettings = 2130969045;
        public static final int fontWeight = 2130969046;
        public static final int ttcIndex = 2130969677;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099904;
        public static final int notification_icon_bg_color = 2131099905;
        public static final int ripple_material_light = 2131099923;
        public static final int secondary_text_default_material_light = 2131099929;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165301;
        public static final int compat_button_inset_vertical_material = 2131165302;
        public static final int compat_button_padding_horizontal_material = 2131165303;
        public static final int compat_button_padding_vertical_material = 2131165304;
        public static final int compat_control_corner_material = 2131165305;
        public static final int compat_notification_large_icon_max_height = 2131165306;
        public static final int compat_notification_large_icon_max_width = 2131165307;
        public static final int notification_action_icon_size = 2131165662;
        public static final int notification_action_text_size = 2131165663;
        public static final int notification_big_circle_margin = 2131165664;
        public static final int notification_content_margin_start = 2131165665;
        public static final int notification_large_icon_height = 2131165666;
        public static final int notification_large_icon_width = 2131165667;
        public static final int notification_main_column_padding_top = 2131165668;
        public static final int notification_media_narrow_margin = 2131165669;
        public static final int notification_right_icon_size = 2131165670;
        public static final int notification_right_side_padding_top = 2131165671;
        public static final int notification_small_icon_background_padding = 2131165672;
        public static final int notification_small_icon_size_as_large = 2131165673;
        public static final int notification_subtext_size = 2131165674;
        public static final int notification_top_pad = 2131165675;
        public static final int notification_top_pad_large_text = 2131165676;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231118;
        public static final int notification_bg = 2131231119;
        public static final int notification_bg_low = 2131231120;
        public static final int notification_bg_low_normal = 2131231121;
        public static final int notification_bg_low_pressed = 2131231122;
        public static final int notification_bg_normal = 2131231123;
        public static final int notification_bg_normal_pressed = 2131231124;
        public static final int notification_icon_background = 2131231125;
        public static final int notification_template_icon_bg = 2131231127;
        public static final int notification_template_icon_low_bg = 2131231128;
        public static final int notification_tile_bg = 2131231129;
        public static final int notify_panel_notification_icon_bg = 2131231130;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131361867;
        public static final int action_divider = 2131361869;
        public static final int action_image = 2131361870;
        public static final int action_text = 2131361877;
        public static final int actions = 2131361878;
        public static final int async = 2131361965;
        public static final int blocking = 2131361982;
        public static final int chronometer = 2131362033;
        public static final int forever = 2131362214;
        public static final int icon = 2131362251;
        public static final int icon_group = 2131362252;
        public static final int info = 2131362270;
        public static final int italic = 2131362275;
        public static final int line1 = 2131362304;
        public static final int line3 = 2131362305;
        public static final int normal = 2131362425;
        public static final int notification_background = 2131362429;
        public static final int notification_main_column = 2131362430;
        public static final int notification_main_column_container = 2131362431;
        public static final int right_icon = 2131362511;
        public static final int right_side = 2131362512;
        public static final int tag_transition_group = 2131362690;
        public static final int tag_unhandled_key_event_manager = 2131362691;
        public static final int tag_unhandled_key_listeners = 2131362692;
        public static final int text = 2131362698;
        public static final int text2 = 2131362699;
        public static final int time = 2131362722;
        public static final int title = 2131362725;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131427367;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131558577;
        public static final int notification_action_tombstone = 2131558578;
        public static final int notification_template_custom_big = 2131558585;
        public static final int notification_template_icon_group = 2131558586;
        public static final int notification_template_part_chronometer = 2131558590;
        public static final int notification_template_part_time = 2131558591;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131886707;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131952007;
        public static final int TextAppearance_Compat_Notification_Info = 2131952008;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131952010;
        public static final int TextAppearance_Compat_Notification_Time = 2131952013;
        public static final int TextAppearance_Compat_Notification_Title = 2131952015;
        public static final int Widget_Compat_NotificationActionContainer = 2131952249;
        public static final int Widget_Compat_NotificationActionText = 2131952250;

        private style() {
        }
    }

    public static final class styleable {
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968620, 2130969127};
        public static final int[] FontFamily = {2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969034, 2130969044, 2130969045, 2130969046, 2130969677};
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }
}
