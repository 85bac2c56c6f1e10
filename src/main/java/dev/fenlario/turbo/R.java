package dev.fenlario.turbo;

public final class R {
    private R() {}

    public static final class color {
        public static final int transparent = 0x7f050326;

        private color() {}
    }

    public static final class drawable {
        public static final int ic_back = 0x7f0700a5;
        public static final int ic_close = 0x7f0700ae;

        private drawable() {}
    }

    public static final class id {
        public static final int app_bar = 0x7f090053;
        public static final int toolbar = 0x7f0901fc;
        public static final int turbo_error_container = 0x7f09020b;
        public static final int turbo_error_message = 0x7f09020c;
        public static final int turbo_error_refresh = 0x7f09020d;
        public static final int turbo_progress_container = 0x7f09020e;
        public static final int turbo_screenshot = 0x7f09020f;
        public static final int turbo_view = 0x7f090210;
        public static final int turbo_webView_container = 0x7f090211;

        private id() {}
    }

    public static final class layout {
        public static final int turbo_error = 0x7f0c0086;
        public static final int turbo_fragment_web = 0x7f0c0087;
        public static final int turbo_fragment_web_bottom_sheet = 0x7f0c0088;
        public static final int turbo_progress = 0x7f0c0089;
        public static final int turbo_progress_bottom_sheet = 0x7f0c008a;
        public static final int turbo_view = 0x7f0c008b;
        public static final int turbo_view_bottom_sheet = 0x7f0c008c;

        private layout() {}
    }

    public static final class string {
        public static final int turbo_error_message = 0x7f1100f8;
        public static final int turbo_file_chooser_select = 0x7f1100f9;
        public static final int turbo_file_chooser_select_multiple = 0x7f1100fa;

        private string() {}
    }

    public static final class xml {
        public static final int file_provider_paths = 0x7f140001;

        private xml() {}
    }
}
