package app.baseline;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f040013;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f06001c;
        public static int ic_rikishi_silhouette = 0x7f06001d;
        public static int ic_stat_sumo = 0x7f06001e;
    }

    public static final class font {
        private font() {}

        public static int shippori_mincho_bold = 0x7f070000;
        public static int shippori_mincho_regular = 0x7f070001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d0001;
        public static int gcm_defaultSenderId = 0x7f0d0025;
        public static int google_api_key = 0x7f0d0026;
        public static int google_app_id = 0x7f0d0027;
        public static int google_crash_reporting_api_key = 0x7f0d0028;
        public static int google_storage_bucket = 0x7f0d0029;
        public static int project_id = 0x7f0d0067;
    }

    public static final class style {
        private style() {}

        public static int Theme_App = 0x7f0e000a;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f100000;
    }
}
