package com.base.talvedex;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int thinking_analytics_tag_view_fragment_name = 0x7f010000;
        public static final int thinking_analytics_tag_view_id             = 0x7f010001;
        public static final int thinking_analytics_tag_view_ignored        = 0x7f010002;
        public static final int thinking_analytics_tag_view_onclick_timestamp = 0x7f010003;
        public static final int thinking_analytics_tag_view_properties     = 0x7f010004;
        public static final int thinking_analytics_tag_view_value          = 0x7f010005;
        public static final int unitySurfaceView                      = 0x7f010006;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int app_icon          = 0x7f020000;
        public static final int app_icon_round    = 0x7f020001;
    }

    public static final class string {
        private string() {}

        public static final int FreeformWindowOrientation_landscape = 0x7f030000;
        public static final int FreeformWindowOrientation_portrait  = 0x7f030001;
        public static final int FreeformWindowSize_maximize       = 0x7f030002;
        public static final int FreeformWindowSize_phone          = 0x7f030003;
        public static final int FreeformWindowSize_tablet         = 0x7f030004;
        public static final int app_name                           = 0x7f030005;
        public static final int game_view_content_description      = 0x7f030006;
    }

    public static final class style {
        private style() {}

        public static final int BaseUnityTheme               = 0x7f040000;
        public static final int UnityThemeSelector           = 0x7f040001;
        public static final int UnityThemeSelector_Translucent = 0x7f040002;
    }
}
