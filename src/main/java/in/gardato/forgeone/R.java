package in.gardato.forgeone;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050041;
        public static int white = 0x7f050066;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_retry_button = 0x7f070050;
        public static int ic_launcher_background = 0x7f070074;
        public static int ic_launcher_foreground = 0x7f070075;
        public static int ic_notification = 0x7f070076;
        public static int ic_offline_illustration = 0x7f070077;
        public static int offline_illustration = 0x7f070085;
        public static int splash_empty = 0x7f070086;
    }

    public static final class id {
        private id() {}

        public static int main = 0x7f0800ba;
        public static int offlineLayout = 0x7f0800cc;
        public static int pullToRefreshLayout = 0x7f0800db;
        public static int refreshIndicator = 0x7f0800df;
        public static int retryButton = 0x7f0800e1;
        public static int webView = 0x7f080140;
        public static int webViewContainer = 0x7f080141;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
        public static int cancel = 0x7f0e0024;
        public static int default_web_client_id = 0x7f0e0037;
        public static int external_website_message = 0x7f0e0038;
        public static int external_website_title = 0x7f0e0039;
        public static int external_website_url = 0x7f0e003a;
        public static int gcm_defaultSenderId = 0x7f0e003c;
        public static int google_api_key = 0x7f0e003d;
        public static int google_app_id = 0x7f0e003e;
        public static int google_crash_reporting_api_key = 0x7f0e003f;
        public static int google_storage_bucket = 0x7f0e0040;
        public static int no_browser_found = 0x7f0e0041;
        public static int no_internet_connection = 0x7f0e0042;
        public static int offline_message = 0x7f0e0043;
        public static int offline_title = 0x7f0e0044;
        public static int open = 0x7f0e0045;
        public static int press_back_again = 0x7f0e0046;
        public static int project_id = 0x7f0e0047;
        public static int retry = 0x7f0e0048;
    }

    public static final class style {
        private style() {}

        public static int Theme_ForgeOne = 0x7f0f010a;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f110001;
        public static int backup_rules = 0x7f110000;
    }
}
