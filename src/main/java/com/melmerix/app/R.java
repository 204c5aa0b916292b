package com.melmerix.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 2131230845;
        public static int ic_notificacion = 2131230846;
        public static int launch_background = 2131230847;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131099731;

        private color() {}
    }

    public static final class xml {
        public static int health_document_paths = 2131886082;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class raw {
        public static int zafe_aviso = 2131623940;

        private raw() {}
    }

    public static final class string {
        public static int default_web_client_id = 2131689531;
        public static int gcm_defaultSenderId = 2131689554;
        public static int google_api_key = 2131689558;
        public static int google_app_id = 2131689559;
        public static int google_crash_reporting_api_key = 2131689560;
        public static int google_storage_bucket = 2131689561;
        public static int project_id = 2131689578;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131755170;
        public static int NormalTheme = 2131755171;

        private style() {}
    }
}
