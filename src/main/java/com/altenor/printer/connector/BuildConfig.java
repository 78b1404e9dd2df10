package com.altenor.printer.connector;

/**
 * A generated class (to allow compile-time evaluation of constants)
 * to be used in Java code, for example: boolean debug = BuildConfig.DEBUG;
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.altenor.printer.connector";

  public static final boolean DEBUG = false;

  public static final int VERSION_CODE = 3;

  public static final String VERSION_NAME = "1.0.2";

  public static final String BUILD_TYPE = "release";

  public static final String AP_PASSWORD = "12345678";

  public static final String AP_SSID_PREFIX = "Acme-Printer-";

  public static final String PRINTER_WEB_URL = "http://192.168.4.1/";

  public static final String UPDATE_API_BASE = "https://203.0.113.41:7022/api/v1";
}
