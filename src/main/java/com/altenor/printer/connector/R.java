package com.altenor.printer.connector;

/**
 * Resource reference to all resources used in app.
 *
 * <p>To reference resources in Java:<ul>
 * <li>When inside the same package as the application: R.string.foo</li>
 * <li>When in a different package: com.altenor.printer.connector.R.string.foo</li>
 * </ul>
 */
public final class R {

  private R() { }

  /**
   * Resource type class with all private constructor, not instantiatable. To access resources of
   * this type, use {@code R.color.name} in code.
   */
  public static final class color {

    private color() { }

    public static int error_red = 0x7f05005b;

    public static int altenor_bg = 0x7f05005e;

    public static int altenor_blue = 0x7f05005f;

    public static int altenor_blue_dark = 0x7f050060;

    public static int altenor_line = 0x7f050061;

    public static int altenor_muted = 0x7f050062;

    public static int altenor_softap_warn = 0x7f050063;

    public static int altenor_text = 0x7f050064;

    public static int white = 0x7f05030d;
  }

  /**
   * Resource type class with all private constructor, not instantiatable. To access resources of
   * this type, use {@code R.drawable.name} in code.
   */
  public static final class drawable {

    private drawable() { }

    public static int ic_launcher = 0x7f070090;

    public static int ic_launcher_art = 0x7f070091;

    public static int ic_launcher_foreground = 0x7f070092;

    public static int ic_launcher_mono = 0x7f070093;
  }

  /**
   * Resource type class with all private constructor, not instantiatable. To access resources of
   * this type, use {@code R.id.name} in code.
   */
  public static final class id {

    private id() { }

    public static int action_about = 0x7f080034;

    public static int action_check_update = 0x7f08003c;

    public static int action_clear = 0x7f08003d;

    public static int action_copy = 0x7f080040;

    public static int action_exit = 0x7f080042;

    public static int action_open_config = 0x7f080049;

    public static int action_refresh = 0x7f08004a;

    public static int action_run_log = 0x7f08004b;

    public static int action_select_all = 0x7f08004c;

    public static int action_wifi_auto_update = 0x7f08004e;

    public static int backButton = 0x7f080063;

    public static int buttonRow = 0x7f080071;

    public static int cancelButton = 0x7f080074;

    public static int componentAvailable = 0x7f08008a;

    public static int componentLocal = 0x7f08008b;

    public static int componentName = 0x7f08008c;

    public static int componentStatus = 0x7f08008d;

    public static int deviceDrawer = 0x7f0800aa;

    public static int deviceDrawerInclude = 0x7f0800ab;

    public static int drawerAbout = 0x7f0800bc;

    public static int drawerCheckUpdate = 0x7f0800bd;

    public static int drawerComponents = 0x7f0800be;

    public static int drawerConnection = 0x7f0800bf;

    public static int drawerDeviceId = 0x7f0800c0;

    public static int drawerExit = 0x7f0800c1;

    public static int drawerLayout = 0x7f0800c2;

    public static int drawerModel = 0x7f0800c3;

    public static int drawerOpenConfig = 0x7f0800c4;

    public static int drawerRefreshButton = 0x7f0800c5;

    public static int drawerRunLog = 0x7f0800c6;

    public static int drawerWifiAutoUpdate = 0x7f0800c7;

    public static int emptyText = 0x7f0800d2;

    public static int levelText = 0x7f080115;

    public static int logBody = 0x7f08011b;

    public static int logRoot = 0x7f08011c;

    public static int logScroll = 0x7f08011d;

    public static int mainContent = 0x7f08011f;

    public static int menuButton = 0x7f080139;

    public static int overflowButton = 0x7f080181;

    public static int primaryButton = 0x7f080194;

    public static int printerWeb = 0x7f080195;

    public static int progressBar = 0x7f080196;

    public static int qrPreview = 0x7f080199;

    public static int scanCard = 0x7f0801a9;

    public static int scanPlaceholder = 0x7f0801aa;

    public static int ssidText = 0x7f0801d8;

    public static int statusText = 0x7f0801e0;

    public static int summaryBody = 0x7f0801e5;

    public static int summaryCard = 0x7f0801e6;

    public static int summaryConnection = 0x7f0801e7;

    public static int summaryOpenConfig = 0x7f0801e8;

    public static int summaryTitle = 0x7f0801e9;

    public static int system_bar_logged = 0x7f0801eb;

    public static int titleText = 0x7f08020d;

    public static int topBar = 0x7f080211;

    public static int updateSwitch = 0x7f080223;

    public static int webRoot = 0x7f08022f;
  }

  /**
   * Resource type class with all private constructor, not instantiatable. To access resources of
   * this type, use {@code R.layout.name} in code.
   */
  public static final class layout {

    private layout() { }

    public static int activity_main = 0x7f0b001c;

    public static int activity_printer_web = 0x7f0b001d;

    public static int activity_run_log = 0x7f0b001e;

    public static int drawer_device = 0x7f0b002f;

    public static int item_device = 0x7f0b0032;

    public static int item_firmware_component = 0x7f0b0033;
  }

  /**
   * Resource type class with all private constructor, not instantiatable. To access resources of
   * this type, use {@code R.menu.name} in code.
   */
  public static final class menu {

    private menu() { }

    public static int menu_main = 0x7f0d0000;

    public static int menu_printer_web = 0x7f0d0001;

    public static int menu_run_log = 0x7f0d0002;
  }

  /**
   * Resource type class with all private constructor, not instantiatable. To access resources of
   * this type, use {@code R.mipmap.name} in code.
   */
  public static final class mipmap {

    private mipmap() { }

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_round = 0x7f0f0001;
  }

  /**
   * Resource type class with all private constructor, not instantiatable. To access resources of
   * this type, use {@code R.string.name} in code.
   */
  public static final class string {

    private string() { }

    public static int about_message = 0x7f11001b;

    public static int app_name = 0x7f11001d;

    public static int btn_cancel = 0x7f110025;

    public static int btn_cancel_scan = 0x7f110026;

    public static int btn_open_browser = 0x7f110027;

    public static int btn_rescan = 0x7f110028;

    public static int btn_retry = 0x7f110029;

    public static int btn_scan = 0x7f11002a;

    public static int camera_denied = 0x7f110032;

    public static int camera_open_failed = 0x7f110033;

    public static int device_level = 0x7f110038;

    public static int drawer_allow_update = 0x7f110039;

    public static int drawer_app_section = 0x7f11003a;

    public static int drawer_available_version = 0x7f11003b;

    public static int drawer_cached = 0x7f11003c;

    public static int drawer_connected = 0x7f11003d;

    public static int drawer_hint = 0x7f11003e;

    public static int drawer_local_version = 0x7f11003f;

    public static int drawer_menu_icon = 0x7f110040;

    public static int drawer_model = 0x7f110041;

    public static int drawer_need_internet = 0x7f110042;

    public static int drawer_no_device = 0x7f110043;

    public static int drawer_not_connected = 0x7f110044;

    public static int drawer_open = 0x7f110045;

    public static int drawer_refresh_cloud = 0x7f110046;

    public static int drawer_title = 0x7f110047;

    public static int log_back = 0x7f110050;

    public static int log_clear = 0x7f110051;

    public static int log_clear_confirm = 0x7f110052;

    public static int log_copied = 0x7f110053;

    public static int log_copy = 0x7f110054;

    public static int log_copy_empty = 0x7f110055;

    public static int log_empty = 0x7f110056;

    public static int log_select_all = 0x7f110057;

    public static int log_title = 0x7f110058;

    public static int main_firmware_line = 0x7f110069;

    public static int main_printer_title = 0x7f11006a;

    public static int main_scan_icon = 0x7f11006b;

    public static int main_scan_placeholder = 0x7f11006c;

    public static int main_steps = 0x7f11006d;

    public static int main_steps_title = 0x7f11006e;

    public static int menu_about = 0x7f110085;

    public static int menu_check_update = 0x7f110086;

    public static int menu_exit = 0x7f110087;

    public static int menu_main = 0x7f110088;

    public static int menu_more = 0x7f110089;

    public static int menu_overflow = 0x7f11008a;

    public static int menu_refresh = 0x7f11008b;

    public static int menu_run_log = 0x7f11008c;

    public static int menu_wifi_auto_update = 0x7f11008d;

    public static int permission_denied = 0x7f1100d1;

    public static int status_connecting = 0x7f1100d9;

    public static int status_done = 0x7f1100da;

    public static int status_done_check_wlan = 0x7f1100db;

    public static int status_done_in_app = 0x7f1100dc;

    public static int status_error = 0x7f1100dd;

    public static int status_idle = 0x7f1100de;

    public static int status_location_off = 0x7f1100df;

    public static int status_need_permission = 0x7f1100e0;

    public static int status_no_device = 0x7f1100e1;

    public static int status_not_on_ap = 0x7f1100e2;

    public static int status_opening = 0x7f1100e3;

    public static int status_pick = 0x7f1100e4;

    public static int status_probing = 0x7f1100e5;

    public static int status_qr_invalid = 0x7f1100e6;

    public static int status_scan_empty = 0x7f1100e7;

    public static int status_scanning = 0x7f1100e8;

    public static int status_ssid_hidden = 0x7f1100e9;

    public static int status_unavailable = 0x7f1100ea;

    public static int status_wifi_off = 0x7f1100eb;

    public static int title = 0x7f1100ec;

    public static int update_auto_off = 0x7f1100ed;

    public static int update_auto_on = 0x7f1100ee;

    public static int update_busy = 0x7f1100ef;

    public static int update_check_failed = 0x7f1100f0;

    public static int update_checking = 0x7f1100f1;

    public static int update_download = 0x7f1100f2;

    public static int update_download_failed = 0x7f1100f3;

    public static int update_downloading = 0x7f1100f4;

    public static int update_found_message = 0x7f1100f5;

    public static int update_found_title = 0x7f1100f6;

    public static int update_install = 0x7f1100f7;

    public static int update_install_permission = 0x7f1100f8;

    public static int update_need_internet = 0x7f1100f9;

    public static int update_ready_message = 0x7f1100fa;

    public static int update_ready_title = 0x7f1100fb;

    public static int update_up_to_date = 0x7f1100fc;

    public static int web_ap_lost_message = 0x7f1100fd;

    public static int web_ap_lost_title = 0x7f1100fe;

    public static int web_ap_reconnected = 0x7f1100ff;

    public static int web_ap_reconnecting = 0x7f110100;

    public static int web_ap_return_main = 0x7f110101;

    public static int web_login_failed = 0x7f110102;

    public static int web_title = 0x7f110103;
  }

  /**
   * Resource type class with all private constructor, not instantiatable. To access resources of
   * this type, use {@code R.style.name} in code.
   */
  public static final class style {

    private style() { }

    public static int Theme_AltenorPrinterConnector = 0x7f130227;
  }

  /**
   * Resource type class with all private constructor, not instantiatable. To access resources of
   * this type, use {@code R.xml.name} in code.
   */
  public static final class xml {

    private xml() { }

    public static int file_paths = 0x7f150000;
  }
}
