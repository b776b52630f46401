package info.quararel.android.zxing;

public final class R {

    public static final class color {
        public static final int possible_result_points = 2131099908;
        public static final int result_points = 2131099920;
        public static final int result_view = 2131099921;
        public static final int status_text = 2131099933;
        public static final int transparent = 2131099946;
        public static final int viewfinder_laser = 2131099948;
        public static final int viewfinder_mask = 2131099949;

        private color() {
        }
    }

    public static final class id {
        public static final int decode = 2131362079;
        public static final int decode_failed = 2131362080;
        public static final int decode_succeeded = 2131362081;
        public static final int preview_view = 2131362481;
        public static final int quit = 2131362492;
        public static final int return_scan_result = 2131362507;
        public static final int status_view = 2131362657;
        public static final int viewfinder_view = 2131362780;

        private id() {
        }
    }

    public static final class layout {
        public static final int capture = 2131558471;

        private layout() {
        }
    }

    public static final class string {
        public static final int button_ok = 2131886217;
        public static final int msg_camera_framework_bug = 2131886505;
        public static final int msg_default_status = 2131886506;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_ZXingCaptureActivity = 2131952125;

        private style() {
        }
    }

    private R() {
    }
}
