/*
 * Holds app-wide settings as static fields: a mutable access token, fixed logging and network
 * switches, and fixed dotted string constants and model names.
 */
package com.zenmevex.common;

public class YGConfig {

    /**
     * The only non-final field here. It starts empty, and any caller can replace it at runtime.
     */
    public static String ACCESS_TOKEN = "";
    public static final String BUGLY_APPID = "YOUR_BUGLY_APPID";
    public static final boolean FILE_LOG_PRINT = false;//是否打印文件log
    public static final boolean LOG_PRINT = false;//是否打印log
    public static final boolean URL_DEBUG = false;//是否使用内网
    public static final String YGXT_LOCK_STATUS = "com.ygxt.class.begin";
    public static final String YGXT_UNLOCK_STATUS = "com.ygxt.class.over";

    public static final String YGXT_LOCK_VIRTUAL = "com.ygxt.class.hide_nav";
    public static final String YGXT_UNLOCK_VIRTUAL = "com.ygxt.class.show_nav";
    public static final String YGXT_SCREENSHOT_REQUIRE = "com.ygxt.class.screenshot.require";
    public static final String YGXT_SCREENSHOT_RECEIVE = "com.ygxt.class.screenshot.receive";
    public static final String YGXT_OLD_MODEL = "YGXT-01.V0.2";
    public static final String YGXT_DRIVER_MODEL = "YGXT-Student";
    public static final String YGXT_DRIVER_TEACHER_MODEL = "YGXT-Teacher";
}
