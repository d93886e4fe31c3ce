/*
 * Holds the app's shared string and int constants. These are server endpoints for login, profile,
 * campus, feedback and follow-up calls; key names for the app-update and page-bundle version data;
 * relative paths of page scripts; and debug keys and codes. Most endpoints are built by
 * concatenating onto GEO_FIXED_URL, so changing GEO_BASE_URL moves all of them together.
 */
package com.cyneza.crm.utils;

public class Constants {
    private static final String TAG = "Constants";
    /**
     * API
     */
    public static final String LOGIN_URL = "https://api2.appvendor.example/auth/oauth/token";
    public static final String USER_INFO_URL = "https://api2.appvendor.example/mobile/gpro/v2/datum/detail";

    public static final String GEO_BASE_URL = "https://api2.appvendor.example";
    /**
     * The production base plus the API path. TEST_FIXED_URL is the test-host counterpart, and none
     * of the endpoints below are built from it.
     */
    public static final String GEO_FIXED_URL = GEO_BASE_URL + "/mobile/gpro/v2";
    public static final String GEO_TEST_URL = "http://api.test.appvendor.example";
    public static final String TEST_FIXED_URL = GEO_TEST_URL + "/mobile/gpro/v2";
    public static final String CAMPUS_LIST = GEO_FIXED_URL + "/department";

    /**
     * This and the follow-up and visit URLs end in "?", so callers can append "key=value" pairs
     * directly without adding a separator.
     */
    public static final String FEEDBACK_TYPE_URL = GEO_FIXED_URL + "/base?";

    public static final String MODIFY_INFO_URL = GEO_FIXED_URL + "/datum";

    public static final String UPDATE_PSW_URL = GEO_FIXED_URL + "/employee/password";

    public static final String FOLLOW_UP_LIST = GEO_FIXED_URL + "/record/followUp?";
    public static final String UPDATE_VISIT = GEO_FIXED_URL + "/record/actualVisitDay?";

    public static final String ADD_FEEDBACK_URL = GEO_FIXED_URL + "/feedback";

    public static final String CONTENT_TYPE = "Content-Type";
    /**
     * Same text as PrefsUtils.LOGIN_BEARER, which forms the prefix of the authorization value
     * built there.
     */
    public static final String BEARER = "bearer";

    public static final String USER_ID = "user_id";
    public static final String SCHOOL_ID = "school_id";

    /**
     * APK
     */
    public static final String APK_VERSION_URL = "https://d.appvendor.example/app/weex/v2/apkupdate.json";
    /**
     * These four values are key names rather than addresses; APK_URL holds the key "download_url"
     * despite its name.
     */
    public static final String APK_VERSION = "version";
    public static final String APK_BUILD_VERSION = "build_version";
    public static final String APK_FORCE_UPDATE = "force";//是否强制升级
    public static final String APK_URL = "download_url";
    public static final String APK_FILE_URL = "https://d.appvendor.example/app/weex/v2/CRM.apk";

    /**
     * WEEX
     */
    public static final String WEEX_DIST_DIR = "/dist";
    public static final String WEEX_VERSION_URL = "https://d.appvendor.example/app/weex/v2/wxversion.json";
    public static final String WEEX_ZIP_URL = "bundle_url";
    /**
     * PrefsUtils also uses this same string as the preference key under which the last bundle md5
     * is stored.
     */
    public static final String WEEX_VERSION_MD5 = "md5";
    public static final String WEEX_PARAMS = "params";

    /**
     * Weex Debug
     */
    public static final String WX_LOCAL = "file://";
    public static final String WX_BETA_URL = "http://192.168.1.221:8081";
    public static final String WX_TEST_URL = "https://oss.appvendor.example/app/weex/v2dev";
    public static final String WX_BASE_URL = "https://d.appvendor.example/app/weex/v2";
    /**
     * Every page path starts with the same "/dist" text as WEEX_DIST_DIR and is relative, so it is
     * meant to be joined to a base.
     */
    public static final String WX_WORK = "/dist/views/workstation/index.js";
    public static final String WX_CLASSES = "/dist/views/classes/classes-page.js";
    public static final String WX_SEARCH = "/dist/views/classes/search.js";
    public static final String WX_COURSE_DETAIL = "/dist/views/courses/course-detail.js";
    public static final String WX_CUSTOMER_DETAIL = "/dist/views/customer/detail.js";
    public static final String WX_FOLLOW_UP = "/dist/views/customer/followup.js";


    /**
     * debug
     */
    public static final String BUNDLE_URL = "http://t.cn?_wx_tpl=http://g.tbcdn.cn/weex/weex-tc/0.1.0/build/TC__Home.js";
    public static final String INSTANCE_ID = "instance_id";
    public static final String ACTION_DEBUG_INSTANCE_REFRESH = "DEBUG_INSTANCE_REFRESH";
    public static final String BUNDLE_PATH = "bundle_path";
    public static final String WEEX_SAMPLES_KEY = "?weex-samples";
    public static final String WEEX_TPL_KEY = "_wx_tpl";
    public static final String PARAM_BUNDLE_URL = "bundleUrl";
    /**
     * Four distinct, consecutive codes that keep the hot-refresh states apart.
     */
    public static final int HOT_REFRESH_CONNECT = 0x111;
    public static final int HOT_REFRESH_DISCONNECT = 0x112;
    public static final int HOT_REFRESH_REFRESH = 0x113;
    public static final int HOT_REFRESH_CONNECT_ERROR = 0x114;

    /**
     * activity page
     */
    public static final String NEED_TOOLBAR="need_toolbar";

}
