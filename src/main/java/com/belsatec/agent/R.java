package com.belsatec.agent;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 2131034137;
        public static int accent_dark = 2131034138;
        public static int background_dark = 2131034143;
        public static int background_light = 2131034146;
        public static int card_background = 2131034159;
        public static int card_stroke = 2131034160;
        public static int divider = 2131034207;
        public static int primary = 2131034867;
        public static int primary_variant = 2131034876;
        public static int secondary = 2131034879;
        public static int secondary_variant = 2131034884;
        public static int status_connected = 2131034885;
        public static int status_disconnected = 2131034886;
        public static int status_reconnecting = 2131034887;
        public static int surface_dark = 2131034888;
        public static int surface_light = 2131034889;
        public static int text_on_primary = 2131034896;
        public static int text_primary = 2131034897;
        public static int text_secondary = 2131034898;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_connected = 2131165327;
        public static int ic_disconnected = 2131165328;
        public static int ic_printer = 2131165337;
    }

    public static final class id {
        private id() {}
        public static int appTitle = 2131230800;
        public static int backButton = 2131230808;
        public static int btDevicesRecyclerView = 2131230820;
        public static int btSelectorCard = 2131230821;
        public static int chip58mm = 2131230837;
        public static int chip76mm = 2131230838;
        public static int chip80mm = 2131230839;
        public static int chipBluetooth = 2131230840;
        public static int chipUsb = 2131230841;
        public static int connectButton = 2131230852;
        public static int connectionCard = 2131230853;
        public static int connectionTypeChipGroup = 2131230854;
        public static int deviceNameEditText = 2131230881;
        public static int deviceNameLayout = 2131230882;
        public static int disconnectButton = 2131230890;
        public static int emptyJobsText = 2131230910;
        public static int headerSection = 2131230943;
        public static int jobAmountText = 2131230966;
        public static int jobInvoiceText = 2131230967;
        public static int jobStatusText = 2131230968;
        public static int jobTimestampText = 2131230969;
        public static int jobTypeText = 2131230970;
        public static int jobsRecyclerView = 2131230971;
        public static int noBtText = 2131231054;
        public static int noUsbText = 2131231057;
        public static int printerArrow = 2131231100;
        public static int printerCard = 2131231101;
        public static int printerLabel = 2131231102;
        public static int printerNameText = 2131231103;
        public static int printerTypeChipGroup = 2131231104;
        public static int saveButton = 2131231118;
        public static int serverUrlEditText = 2131231142;
        public static int serverUrlLayout = 2131231143;
        public static int settingsButton = 2131231144;
        public static int settingsLink = 2131231145;
        public static int settingsTitle = 2131231146;
        public static int statusDetailText = 2131231180;
        public static int statusIndicator = 2131231181;
        public static int statusText = 2131231182;
        public static int tenantText = 2131231202;
        public static int testPrintButton = 2131231203;
        public static int tokenEditText = 2131231225;
        public static int tokenInputLayout = 2131231226;
        public static int topBar = 2131231228;
        public static int usbDevicesRecyclerView = 2131231243;
        public static int usbSelectorCard = 2131231244;
        public static int versionText = 2131231246;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;
        public static int activity_welcome = 2131427358;
        public static int item_job = 2131427377;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int cancel = 2131689515;
        public static int close = 2131689520;
        public static int connect_button = 2131689521;
        public static int connecting = 2131689522;
        public static int connection_status = 2131689523;
        public static int connection_type_bluetooth = 2131689524;
        public static int connection_type_label = 2131689525;
        public static int connection_type_usb = 2131689526;
        public static int device_name = 2131689527;
        public static int device_name_hint = 2131689528;
        public static int device_name_label = 2131689529;
        public static int disconnect_button = 2131689530;
        public static int error_bt_permission = 2131689532;
        public static int error_connection_failed = 2131689533;
        public static int error_invalid_token = 2131689535;
        public static int error_no_printer = 2131689536;
        public static int error_out_of_paper = 2131689537;
        public static int error_paper_jam = 2131689538;
        public static int error_print_failed = 2131689539;
        public static int error_printer_busy = 2131689540;
        public static int no_bt_devices = 2131689647;
        public static int no_jobs = 2131689648;
        public static int no_printer_selected = 2131689649;
        public static int no_usb_devices = 2131689650;
        public static int notification_channel_desc = 2131689651;
        public static int notification_channel_name = 2131689652;
        public static int notification_disconnected = 2131689653;
        public static int notification_text = 2131689654;
        public static int printer_label = 2131689660;
        public static int printer_name = 2131689661;
        public static int printer_type_58mm = 2131689662;
        public static int printer_type_76mm = 2131689663;
        public static int printer_type_80mm = 2131689664;
        public static int printer_type_label = 2131689665;
        public static int recent_jobs = 2131689666;
        public static int retry = 2131689667;
        public static int save = 2131689668;
        public static int saved = 2131689669;
        public static int scan_bt_devices = 2131689670;
        public static int scanning = 2131689671;
        public static int select_bt_printer = 2131689676;
        public static int select_printer = 2131689677;
        public static int select_usb_printer = 2131689678;
        public static int server_url_default = 2131689679;
        public static int server_url_label = 2131689680;
        public static int settings_button = 2131689681;
        public static int settings_title = 2131689682;
        public static int status_connected = 2131689686;
        public static int status_disconnected = 2131689687;
        public static int status_reconnecting = 2131689688;
        public static int tenant_info = 2131689689;
        public static int test_print = 2131689690;
        public static int token_dialog_ok = 2131689691;
        public static int token_expired_message = 2131689692;
        public static int token_expired_title = 2131689693;
        public static int token_hint = 2131689694;
        public static int token_label = 2131689695;
        public static int welcome_subtitle = 2131689696;
        public static int welcome_title = 2131689697;
    }

    public static final class style {
        private style() {}
        public static int Theme_BelsatecPrintAgent = 2131755559;
        public static int Widget_BelsatecPrintAgent_Button_Danger = 2131755834;
        public static int Widget_BelsatecPrintAgent_Button_Primary = 2131755835;
        public static int Widget_BelsatecPrintAgent_Card = 2131755836;
        public static int Widget_BelsatecPrintAgent_EditText = 2131755837;
        public static int Widget_BelsatecPrintAgent_TextView_Subtitle = 2131755838;
        public static int Widget_BelsatecPrintAgent_TextView_Title = 2131755839;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131886080;
        public static int usb_device_filter = 2131886081;
    }
}
