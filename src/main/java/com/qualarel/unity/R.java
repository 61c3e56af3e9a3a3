package com.qualarel.unity;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int native_share_app_icon = 2131230866;
        public static int native_share_app_name = 2131230867;
        public static int native_share_grid_view_holder = 2131230868;
    }

    public static final class layout {
        private layout() {
        }

        public static int native_share_custom_dialog_holder = 2131427365;
        public static int native_share_grid_element = 2131427366;
        public static int native_share_grid_view = 2131427367;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_NativeShareTransparent = 2131689745;
    }
}
