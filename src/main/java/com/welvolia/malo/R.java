package com.welvolia.malo;

public final class R {

    private R() {}

    public static final class anim {
        public static final int dialog_sheet_slide_in = 2130771996;
        public static final int dialog_sheet_slide_out = 2130771997;
        public static final int nav_slide_enter = 2130772018;
        public static final int nav_slide_exit = 2130772019;
        public static final int nav_slide_pop_enter = 2130772020;
        public static final int nav_slide_pop_exit = 2130772021;
        public static final int overshoot_interpolator = 2130772022;

        private anim() {}
    }

    public static final class attr {
        public static final int alphaEmphasisDisabled = 2130903094;
        public static final int alphaEmphasisHigh = 2130903095;
        public static final int alphaEmphasisMedium = 2130903096;
        public static final int appWidgetInnerRadius = 2130903106;
        public static final int appWidgetPadding = 2130903107;
        public static final int appWidgetRadius = 2130903108;
        public static final int buttonIconStyle = 2130903202;
        public static final int buttonOutlineStyle = 2130903205;
        public static final int buttonTextStyle = 2130903210;
        public static final int colorFillColor = 2130903314;
        public static final int colorStrokeColor = 2130903352;
        public static final int leadingIcon = 2130903788;
        public static final int linkUrl = 2130903796;
        public static final int previewAlpha = 2130904026;
        public static final int previewText = 2130904027;
        public static final int previewTextAppearance = 2130904028;
        public static final int shapeAppearanceAttr = 2130904082;
        public static final int shapeFillColor = 2130904093;
        public static final int shapeSizeLetter = 2130904094;
        public static final int shapeStrokeColor = 2130904095;
        public static final int textAppearanceBottomSheetDefaultItem = 2130904232;
        public static final int textAppearanceBottomSheetPrimaryItem = 2130904233;
        public static final int textOutlineStyle = 2130904285;

        private attr() {}
    }

    public static final class bool {
        public static final int use_light_navigation_bar = 2130968580;

        private bool() {}
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int color_background = 2131034164;
        public static final int color_error = 2131034165;
        public static final int color_navigation_bar = 2131034166;
        public static final int color_on_background = 2131034167;
        public static final int color_on_error = 2131034168;
        public static final int color_on_primary = 2131034169;
        public static final int color_on_secondary = 2131034170;
        public static final int color_on_surface = 2131034171;
        public static final int color_primary = 2131034172;
        public static final int color_primary_variant = 2131034173;
        public static final int color_secondary = 2131034174;
        public static final int color_secondary_variant = 2131034175;
        public static final int color_status_bar = 2131034176;
        public static final int color_surface = 2131034177;
        public static final int ic_launcher_background = 2131034237;
        public static final int navigation_bar_color = 2131034892;
        public static final int transparent = 2131034918;
        public static final int white = 2131034919;

        private color() {}
    }

    public static final class dimen {
        public static final int alpha_emphasis_disabled = 2131099729;
        public static final int alpha_emphasis_high = 2131099730;
        public static final int alpha_emphasis_medium = 2131099731;
        public static final int keyline_0 = 2131099810;
        public static final int keyline_1 = 2131099811;
        public static final int keyline_2 = 2131099812;
        public static final int keyline_4 = 2131099813;
        public static final int keyline_5 = 2131099814;
        public static final int toolbar_elevation = 2131100468;
        public static final int widget_margin = 2131100477;

        private dimen() {}
    }

    public static final class drawable {
        public static final int app_widget_background = 2131165303;
        public static final int app_widget_inner_view_background = 2131165304;
        public static final int ic_404 = 2131165343;
        public static final int ic_426 = 2131165344;
        public static final int ic_500 = 2131165345;
        public static final int ic_action = 2131165346;
        public static final int ic_close = 2131165358;
        public static final int ic_launcher_background = 2131165360;
        public static final int ic_launcher_foreground = 2131165361;
        public static final int ic_stat = 2131165370;
        public static final int smiley_bad = 2131165446;
        public static final int smiley_neutral = 2131165447;
        public static final int smiley_very_well = 2131165448;
        public static final int smiley_well = 2131165449;

        private drawable() {}
    }

    public static final class font {
        public static final int outfit_regular = 2131230720;

        private font() {}
    }

    public static final class id {
        public static final int debug_fab_close = 2131296404;
        public static final int debug_fab_settings = 2131296405;
        public static final int debug_fabs = 2131296406;
        public static final int error_button = 2131296448;
        public static final int error_image = 2131296449;
        public static final int error_message_1 = 2131296450;
        public static final int error_message_2 = 2131296451;
        public static final int error_title = 2131296452;
        public static final int main = 2131296521;
        public static final int main_nav_host = 2131296522;
        public static final int mood_bad = 2131296557;
        public static final int mood_neutral = 2131296558;
        public static final int mood_very_well = 2131296559;
        public static final int mood_waiting = 2131296560;
        public static final int mood_well = 2131296561;
        public static final int settings_nav_host = 2131296685;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 2131492892;
        public static final int activity_settings = 2131492893;
        public static final int debug_fabs = 2131492897;
        public static final int error_view = 2131492913;
        public static final int mood_disabled_widget = 2131492937;
        public static final int mood_enabled_widget = 2131492938;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131820572;
        public static final int app_ready = 2131820573;
        public static final int app_update_failed = 2131820574;
        public static final int app_widget_description = 2131820575;
        public static final int bad = 2131820577;
        public static final int billing_item_already_owned = 2131820578;
        public static final int billing_item_not_owned = 2131820579;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131820597;
        public static final int come_back_tomorrow = 2131820598;
        public static final int default_web_client_id = 2131820619;
        public static final int error_404_button = 2131820621;
        public static final int error_404_message_1 = 2131820622;
        public static final int error_404_message_2 = 2131820623;
        public static final int error_404_title = 2131820624;
        public static final int error_426_button = 2131820625;
        public static final int error_426_message_1 = 2131820626;
        public static final int error_426_title = 2131820627;
        public static final int error_500_button = 2131820628;
        public static final int error_500_message_1 = 2131820629;
        public static final int error_500_message_2 = 2131820630;
        public static final int error_500_title = 2131820631;
        public static final int error_google_auth = 2131820633;
        public static final int error_web_home = 2131820635;
        public static final int error_web_home_description = 2131820636;
        public static final int external_deeplink_host = 2131820639;
        public static final int external_deeplink_scheme = 2131820640;
        public static final int firebase_database_url = 2131820647;
        public static final int gcm_defaultSenderId = 2131820648;
        public static final int google_api_key = 2131820649;
        public static final int google_app_id = 2131820650;
        public static final int google_crash_reporting_api_key = 2131820651;
        public static final int google_storage_bucket = 2131820652;
        public static final int how_are_you_today = 2131820654;
        public static final int internal_deeplink_host = 2131820656;
        public static final int internal_deeplink_scheme = 2131820657;
        public static final int kind_of = 2131820659;
        public static final int menu_progress = 2131820698;
        public static final int open_file = 2131820764;
        public static final int preference_api_access_token = 2131820770;
        public static final int preference_api_enabled = 2131820771;
        public static final int preference_api_expires_at = 2131820772;
        public static final int preference_api_expires_at_timestamp = 2131820773;
        public static final int preference_api_refresh_token = 2131820774;
        public static final int preference_application_base_url = 2131820775;
        public static final int preference_application_last_activity = 2131820776;
        public static final int preference_name = 2131820778;
        public static final int preference_notifications_token = 2131820779;
        public static final int project_id = 2131820780;
        public static final int reload_page = 2131820781;
        public static final int restart = 2131820782;
        public static final int settings = 2131820787;
        public static final int very_well = 2131820797;
        public static final int well = 2131820798;

        private string() {}
    }

    public static final class style {
        public static final int Animation_MaloTheme_AlertDialog = 2131886086;
        public static final int Animation_MaloTheme_BottomSheet_Modal = 2131886087;
        public static final int Base_MaloTheme = 2131886101;
        public static final int MaloTheme_Starting = 2131886381;
        public static final int MaloTheme_Starting_AppWidgetContainer = 2131886382;
        public static final int MaloTheme_Starting_AppWidgetContainerParent = 2131886383;
        public static final int ShapeAppearanceOverlay_MaloTheme_Rounded = 2131886512;
        public static final int ShapeAppearance_MaloTheme_LargeComponent = 2131886491;
        public static final int ShapeAppearance_MaloTheme_MediumComponent = 2131886492;
        public static final int ShapeAppearance_MaloTheme_SmallComponent = 2131886493;
        public static final int TextAppearance_MaloTheme_Body1 = 2131886611;
        public static final int TextAppearance_MaloTheme_Body2 = 2131886612;
        public static final int TextAppearance_MaloTheme_Button = 2131886613;
        public static final int TextAppearance_MaloTheme_Caption = 2131886614;
        public static final int TextAppearance_MaloTheme_Headline1 = 2131886615;
        public static final int TextAppearance_MaloTheme_Headline2 = 2131886616;
        public static final int TextAppearance_MaloTheme_Headline3 = 2131886617;
        public static final int TextAppearance_MaloTheme_Headline4 = 2131886618;
        public static final int TextAppearance_MaloTheme_Headline5 = 2131886619;
        public static final int TextAppearance_MaloTheme_Headline6 = 2131886620;
        public static final int TextAppearance_MaloTheme_Overline = 2131886621;
        public static final int TextAppearance_MaloTheme_Subtitle1 = 2131886622;
        public static final int TextAppearance_MaloTheme_Subtitle2 = 2131886623;
        public static final int ThemeOverlay_MaloTheme_AlertDialog = 2131886784;
        public static final int ThemeOverlay_MaloTheme_BottomSheetDialog = 2131886785;
        public static final int Widget_MaloTheme_AppWidget_Container = 2131886976;
        public static final int Widget_MaloTheme_AppWidget_InnerView = 2131886977;
        public static final int Widget_MaloTheme_BottomSheet_Modal = 2131886978;
        public static final int Widget_MaloTheme_Button = 2131886979;
        public static final int Widget_MaloTheme_OutlinedButton = 2131886980;
        public static final int Widget_MaloTheme_TextButton = 2131886981;
        public static final int Widget_MaloTheme_TextView = 2131886982;
        public static final int Widget_MaloTheme_Toolbar = 2131886983;
        public static final int Widget_MaloTheme_Toolbar_Navigation_Tinted = 2131886984;

        private style() {}
    }

    public static final class styleable {
        public static final int[] AppWidgetAttrs = {2130903106, 2130903107, 2130903108};
        public static final int AppWidgetAttrs_appWidgetInnerRadius = 0;
        public static final int AppWidgetAttrs_appWidgetPadding = 1;
        public static final int AppWidgetAttrs_appWidgetRadius = 2;
        public static final int[] ColorAttributeView = {16843087, 2130903314, 2130903352};
        public static final int ColorAttributeView_android_text = 0;
        public static final int ColorAttributeView_colorFillColor = 1;
        public static final int ColorAttributeView_colorStrokeColor = 2;
        public static final int[] ColorDotView = {2130903314, 2130903352};
        public static final int ColorDotView_colorFillColor = 0;
        public static final int ColorDotView_colorStrokeColor = 1;
        public static final int[] LabelLinkView = {16843087, 2130903788, 2130903796};
        public static final int LabelLinkView_android_text = 0;
        public static final int LabelLinkView_leadingIcon = 1;
        public static final int LabelLinkView_linkUrl = 2;
        public static final int[] ShapeAttributeView = {16843087, 2130904082, 2130904093, 2130904094, 2130904095};
        public static final int ShapeAttributeView_android_text = 0;
        public static final int ShapeAttributeView_shapeAppearanceAttr = 1;
        public static final int ShapeAttributeView_shapeFillColor = 2;
        public static final int ShapeAttributeView_shapeSizeLetter = 3;
        public static final int ShapeAttributeView_shapeStrokeColor = 4;
        public static final int[] TypeAttributeView = {16843087, 2130904026, 2130904027, 2130904028};
        public static final int TypeAttributeView_android_text = 0;
        public static final int TypeAttributeView_previewAlpha = 1;
        public static final int TypeAttributeView_previewText = 2;
        public static final int TypeAttributeView_previewTextAppearance = 3;

        private styleable() {}
    }

    public static final class xml {
        public static final int file_provider_paths = 2132017153;
        public static final int mood_widget_info = 2132017156;
        public static final int preferences = 2132017157;

        private xml() {}
    }
}
