package org.acra.http;

/**
 * Bundled Resources
 */
public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int font = 2130837629;
        public static final int fontProviderAuthority = 2130837631;
        public static final int fontProviderCerts = 2130837632;
        public static final int fontProviderFetchStrategy = 2130837633;
        public static final int fontProviderFetchTimeout = 2130837634;
        public static final int fontProviderPackage = 2130837635;
        public static final int fontProviderQuery = 2130837636;
        public static final int fontStyle = 2130837637;
        public static final int fontWeight = 2130837639;
    }

    /**
     * Bundled styles resources
     */
    public static final class style {
        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 2131493100;
        public static final int TextAppearance_Compat_Notification_Info = 2131493101;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131493103;
        public static final int TextAppearance_Compat_Notification_Time = 2131493106;
        public static final int TextAppearance_Compat_Notification_Title = 2131493108;
        public static final int Widget_Compat_NotificationActionContainer = 2131493214;
        public static final int Widget_Compat_NotificationActionText = 2131493215;
    }

    /**
     * Bundled string resources
     */
    public static final class string {
        private string() {
        }

        public static final int status_bar_notification_info_overflow = 2131427400;
    }

    /**
     * Bundled layout resources
     */
    public static final class layout {
        private layout() {
        }

        public static final int notification_action = 2131296285;
        public static final int notification_action_tombstone = 2131296286;
        public static final int notification_template_custom_big = 2131296293;
        public static final int notification_template_icon_group = 2131296294;
        public static final int notification_template_part_chronometer = 2131296298;
        public static final int notification_template_part_time = 2131296299;
    }

    /**
     * Bundled integer resources
     */
    public static final class integer {
        private integer() {
        }

        public static final int status_bar_notification_info_maxnum = 2131230725;
    }

    /**
     * Bundled id resources
     */
    public static final class id {
        private id() {
        }

        public static final int action_container = 2131165198;
        public static final int action_divider = 2131165200;
        public static final int action_image = 2131165201;
        public static final int action_text = 2131165207;
        public static final int actions = 2131165208;
        public static final int async = 2131165217;
        public static final int blocking = 2131165221;
        public static final int chronometer = 2131165234;
        public static final int forever = 2131165256;
        public static final int icon = 2131165262;
        public static final int icon_group = 2131165263;
        public static final int info = 2131165267;
        public static final int italic = 2131165269;
        public static final int line1 = 2131165286;
        public static final int line3 = 2131165287;
        public static final int normal = 2131165296;
        public static final int notification_background = 2131165297;
        public static final int notification_main_column = 2131165298;
        public static final int notification_main_column_container = 2131165299;
        public static final int right_icon = 2131165309;
        public static final int right_side = 2131165310;
        public static final int tag_transition_group = 2131165343;
        public static final int text = 2131165346;
        public static final int text2 = 2131165347;
        public static final int time = 2131165354;
        public static final int title = 2131165355;
    }

    /**
     * Bundled drawable resources
     */
    public static final class drawable {
        private drawable() {
        }

        public static final int notification_action_background = 2131099756;
        public static final int notification_bg = 2131099757;
        public static final int notification_bg_low = 2131099758;
        public static final int notification_bg_low_normal = 2131099759;
        public static final int notification_bg_low_pressed = 2131099760;
        public static final int notification_bg_normal = 2131099761;
        public static final int notification_bg_normal_pressed = 2131099762;
        public static final int notification_icon_background = 2131099763;
        public static final int notification_template_icon_bg = 2131099764;
        public static final int notification_template_icon_low_bg = 2131099765;
        public static final int notification_tile_bg = 2131099766;
        public static final int notify_panel_notification_icon_bg = 2131099767;
    }

    /**
     * Bundled dimen resources
     */
    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 2131034189;
        public static final int compat_button_inset_vertical_material = 2131034190;
        public static final int compat_button_padding_horizontal_material = 2131034191;
        public static final int compat_button_padding_vertical_material = 2131034192;
        public static final int compat_control_corner_material = 2131034193;
        public static final int notification_action_icon_size = 2131034205;
        public static final int notification_action_text_size = 2131034206;
        public static final int notification_big_circle_margin = 2131034207;
        public static final int notification_content_margin_start = 2131034208;
        public static final int notification_large_icon_height = 2131034209;
        public static final int notification_large_icon_width = 2131034210;
        public static final int notification_main_column_padding_top = 2131034211;
        public static final int notification_media_narrow_margin = 2131034212;
        public static final int notification_right_icon_size = 2131034213;
        public static final int notification_right_side_padding_top = 2131034214;
        public static final int notification_small_icon_background_padding = 2131034215;
        public static final int notification_small_icon_size_as_large = 2131034216;
        public static final int notification_subtext_size = 2131034217;
        public static final int notification_top_pad = 2131034218;
        public static final int notification_top_pad_large_text = 2131034219;
    }

    /**
     * Bundled color resources
     */
    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 2130968652;
        public static final int notification_icon_bg_color = 2130968653;
        public static final int ripple_material_light = 2130968664;
        public static final int secondary_text_default_material_light = 2130968666;
    }

    /**
     * Bundled bool resources
     */
    public static final class bool {
        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 2130903040;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] FontFamily = {2130837631, 2130837632, 2130837633, 2130837634, 2130837635, 2130837636};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130837629, 2130837637, 2130837638, 2130837639, 2130837826};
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
    }
}
