/*
 * Reads and writes app settings in two SharedPreferences stores obtained from CRMApplication. The
 * D store holds the login name, token, login time, check and load timestamps, force flag, bundle
 * md5 and downloaded app version. The U store holds the current user and school as JSON strings
 * and a school id. Every write uses commit, so it finishes before the call returns. hasLogin,
 * shouldCheckApkVersion and shouldReloadedData compare the stored time with now against windows of
 * one week, one hour and five minutes. The last two also stamp the current time whenever they
 * return true.
 */
package com.cyneza.crm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyneza.crm.CRMApplication;
import com.cyneza.crm.model.Campus;
import com.cyneza.crm.model.CurrentUser;
import com.google.gson.Gson;

/**
 * SharedPreferences 的工具类。
 */

public class PrefsUtils {
    private static final String TAG = "PrefsUtils";
    /**
     * All durations are in milliseconds. ONE_WEEK is 7 × 24 × 3,600,000 = 604,800,000, which still
     * fits in an int.
     */
    private static final int TIME_1HOUR = 60*60*1000;
    private static final int TIME_24HOURS = 24 * TIME_1HOUR;
    private static final int TIME_23HOURS = 23 * TIME_1HOUR;
    private static final int FIVE_MINUTES = 5 * 60 * 1000;
    private static final int ONE_WEEK =  7 * TIME_24HOURS;

    // user preferences
    public static final String CURRENT_USER = "current_user";
    /**
     * Same string as Constants.SCHOOL_ID.
     */
    public static final String CURRENT_SCHOOL_ID = "school_id";
    public static final String LOGIN_NAME = "login_name";
    private static final String LOGIN_STATE = "login_state";

    //school preferences
    public static final String SCHOOLS_DATA = "schools_data";
    public static final String CURRENT_SCHOOL = "current_school";


    public static final String FIRST_LOGIN_TIME = "first_login_time";
    public static final String LAST_CHECK_TIME  = "last_check_time";
    public static final String LAST_LOADED_TIME = "last_loaded_time";
    public static final String FORCE_APK_VERSION  = "force_apk_version";
    /** 以下变量是跳转业务页面用到的 action */
    public static final String HOME_ACTION = "com.cyneza.crm.HomeActivity";
    /**
     * Several actions share one value: the customer, all-customer, rank and report-form actions
     * all hold the same string, and so do the two audition actions, so each group opens the same
     * target.
     */
    public static final String MY_CUSTOMER_ACTION = "com.cyneza.crm.MyCustomerActivity";
    public static final String NEW_INTENTION_ACTION = "com.cyneza.crm.NewCustomerActivity";
    public static final String ALL_CUSTOMER_ACTION = "com.cyneza.crm.MyCustomerActivity";
    public static final String NEW_FOLLOW_ACTION = "com.cyneza.crm.NewFollowActivity";
    public static final String RANK_ACTION = "com.cyneza.crm.MyCustomerActivity";
    public static final String NEW_AUDITION_ACTION = "com.cyneza.crm.SelectAuditionActivity";
    public static final String REPORT_FORM_ACTION = "com.cyneza.crm.MyCustomerActivity";
    public static final String AUDITION_ARRANGE_ACTION = "com.cyneza.crm.SelectAuditionActivity";


    public static final String DOWNLOADED_APK_VERSION = "downloaded_apk_version";

    private static final String TOKEN = "token";

    /**
     * Saves the login name to the D store first, then passes the private preferences file named
     * after sourceName to CRMApplication.
     */
    public static void initPrefsByName(Context context, String sourceName){
        saveLoginName(sourceName);
        CRMApplication.setSharedPreferences(context.getSharedPreferences(sourceName, Context.MODE_PRIVATE));
    }

    public static SharedPreferences getPrefsByName(Context context, String sourceName){
        return context.getSharedPreferences(sourceName, Context.MODE_PRIVATE);
    }

    public static void saveLoginName(String loginName){
        CRMApplication.getDSharedPreferences().edit().putString(LOGIN_NAME, loginName).commit();
    }

    /**
     * Returns null when no login name has been saved.
     */
    public static String getLoginName(Context context){
        return CRMApplication.getDSharedPreferences().getString(LOGIN_NAME, null);
    }

    /**
     * Logging in stamps the current time and stores the token. Logging out writes -1 and a null
     * token; putString with null removes the key, so getToken then returns null.
     */
    public static void setLoginState(boolean login, String token) {
        if (login) {
            saveFirstLoginTime();
            setToken(token);
        } else {
            clearFirstLoginTime();
            setToken(null);
        }
    }

    public static void setLogin(String token) {
        Log.d(TAG, "Save login status and start to login!");
        setLoginState(true, token);
    }

    public static void setLogout() {
        Log.d(TAG, "Clear login status and start to logout!");
        setLoginState(false, null);
    }

    /**
     * 检查是否有登录过，此方法默认只允许一周内登录一次，
     * 即在一周内均可以直接登录，超时的话就需要重新登录
     * @return true - logged before, otherwise false
     */
    public static boolean hasLogin() {
        // The default of -1 means no login is stored. For example, a login stamped 8 days ago
        // exceeds 604,800,000 ms, so it logs out and returns false. The check is strictly greater,
        // so exactly one week still counts as logged in.
        long firstLoginTime = getFirstLoginTime();
        if (firstLoginTime == -1) { // 还未有登录
            Log.d(TAG, "Have not login.");
            return false;
        }

        // 如果当前时间超过上次登录时间一周，认定为登录状态已无效
        if (System.currentTimeMillis() - firstLoginTime > ONE_WEEK) {
            Log.d(TAG, "Login status is out of date.");
            setLogout();
            return false;
        }

        return true;
    }

    public static void saveForceVersion(boolean force) {
        // Stored as int 1 or 0; any other value reads back as false.
        CRMApplication.getDSharedPreferences().edit().putInt(FORCE_APK_VERSION, force ? 1 : 0).commit();
    }

    public static boolean isForceVersion() {
        return CRMApplication.getDSharedPreferences().getInt(FORCE_APK_VERSION, 0) == 1;
    }

    public static void saveCheckTime() {
        CRMApplication.getDSharedPreferences().edit().putLong(LAST_CHECK_TIME, System.currentTimeMillis()).commit();
    }

    public static long getLastCheckTime() {
        return CRMApplication.getDSharedPreferences().getLong(LAST_CHECK_TIME, -1);
    }

    public static boolean shouldCheckApkVersion() {
        // Returning true records the current time, so calls made within the next hour return
        // false. Calls at 0, 30 and 61 minutes return true, false and true.
        long lastCheckTime = getLastCheckTime();
        // 未检测过，返回true，后续设置检测时间
        if (lastCheckTime == -1) {
            Log.d(TAG, "Have not checked before.");
            saveCheckTime();
            return true;
        }

        // 检测时间超过1小时需再次检测
        if (System.currentTimeMillis() - lastCheckTime > TIME_1HOUR) {
            saveCheckTime();
            return true;
        }

        return false;
    }

    /**
     * <p>saveLoadedTime.</p>
     * <p>保存数据最后一次更新时间</p>
     */
    public static void saveLoadedTime() {
        CRMApplication.getDSharedPreferences().edit().putLong(LAST_LOADED_TIME, System.currentTimeMillis()).commit();
    }

    /**
     * <p>getLastLoadedTime.</p>
     * <p>获取数据最后一次更新时间</p>
     */
    public static long getLastLoadedTime() {
        return CRMApplication.getDSharedPreferences().getLong(LAST_LOADED_TIME, -1);
    }

    /**
     * <p>shouldReloadedData.</p>
     * <p>检测数据是否需要更新，距离最后一次更新，超过5分钟需要重新更新数据。</p>
     */
    public static boolean shouldReloadedData() {
        // Same pattern as shouldCheckApkVersion with a 300,000 ms window: calls at 0, 4 and 6
        // minutes return true, false and true.
        long lastLoadedTime = getLastLoadedTime();
        // 数据还未加载过，肯定是需要加载的，返回true，后续设置检测时间
        if (lastLoadedTime == -1) {
            Logger.d(TAG, "Should load data for the first time.");
            saveLoadedTime();
            return true;
        }

        // 距离上次加载超过5分钟需重新加载
        if (System.currentTimeMillis() - lastLoadedTime > FIVE_MINUTES) {
            Logger.d(TAG, "It has been more than 5 minutes since the last update");
            saveLoadedTime();
            return true;
        }

        Logger.d(TAG, "no need to reload data!");

        return false;
    }

    public static void saveFirstLoginTime() {
        CRMApplication.getDSharedPreferences().edit().putLong(FIRST_LOGIN_TIME, System.currentTimeMillis()).commit();
    }

    public static long getFirstLoginTime() {
        return CRMApplication.getDSharedPreferences().getLong(FIRST_LOGIN_TIME, -1);
    }

    public static void clearFirstLoginTime() {
        // Writing -1 matches the default of getFirstLoginTime, so hasLogin treats the user as
        // never logged in.
        CRMApplication.getDSharedPreferences().edit().putLong(FIRST_LOGIN_TIME, -1).commit();
    }

    public static void setToken(String token) {
        CRMApplication.getDSharedPreferences().edit().putString(TOKEN, token).commit();
    }

    public static String getToken() {
        return CRMApplication.getDSharedPreferences().getString(TOKEN, null);
    }

    public static final String LOGIN_BEARER = "bearer";
    public static void setLoginBearer(String bearer) {
        CRMApplication.getDSharedPreferences().edit().putString(LOGIN_BEARER, bearer).commit();
    }

    public static String getLoginBearer() {
        // The scheme, a space, then the token. String concatenation turns a null token into the
        // text "null".
        return LOGIN_BEARER + " " + PrefsUtils.getToken();
    }

    /**
     * 注意此处的string是JsonObject经过{@link Gson#toJson(Object)}后的字符串
     */
    public static void saveCurrentUser(String  string) {
        CRMApplication.getUSharedPreferences().edit().putString(CURRENT_USER, string).commit();
    }

    public static CurrentUser getCurrentUser(){
        // Returns null when nothing is saved; otherwise Gson parses the stored JSON into a
        // CurrentUser.
        String userData = CRMApplication.getUSharedPreferences().getString(CURRENT_USER, null);
        if (userData == null) {
            return null;
        }
        return new Gson().fromJson(userData, CurrentUser.class);
    }

    /**
     * Falls back to "" when no user is stored.
     */
    public static String getCurrentUserName(){
        CurrentUser user = getCurrentUser();
        if(user != null)
            return user.truename;
        return "";
    }
    /**
     * Falls back to -1 when no user is stored.
     */
    public static int getCurrentUserID(){
        CurrentUser user = getCurrentUser();
        if(user != null)
            return user.id;
        return -1;
    }

    public static void setSchoolID(int schoolID) {
        CRMApplication.getUSharedPreferences().edit().putInt(CURRENT_SCHOOL_ID, schoolID).commit();
    }

    public static int getSavedSchoolID() {
        // Reads the separately stored int and returns -1 when it was never set.
        return CRMApplication.getUSharedPreferences().getInt(CURRENT_SCHOOL_ID, -1);
    }

    public static boolean existSchoolID() {
        // Goes through getSchoolID, which parses the current school JSON, and compares the result
        // with the -1 fallback.
        return getSchoolID() != -1;
    }

    public static void saveSchoolList(String schoolList){
        CRMApplication.getUSharedPreferences().edit().putString(SCHOOLS_DATA, schoolList).commit();
    }

    public static String getSchoolList(){
        return CRMApplication.getUSharedPreferences().getString(SCHOOLS_DATA, null);
    }

    public static void saveCurrentSchool(String schoolString){
        CRMApplication.getUSharedPreferences().edit().putString(CURRENT_SCHOOL, schoolString).commit();
    }

    public static String getCurrentSchool(){
        return CRMApplication.getUSharedPreferences().getString(CURRENT_SCHOOL, null);
    }

    public static String getSchoolName(){
        // Gson returns null for a null JSON string, so with no school saved this yields "" instead
        // of failing.
        Campus campus = new Gson().fromJson(getCurrentSchool(),Campus.class);
        if (campus != null) {
            return campus.schoolName;
        }
        return "";
    }

    public static int getSchoolID(){
        Campus campus = new Gson().fromJson(getCurrentSchool(),Campus.class);
        if (campus != null) {
            return campus.schoolId;
        }
        return -1;
    }

    public static void saveWeexMD5(String md5) {
        // A null md5 is ignored and the old value kept; clearWeexMD5 writes "", which is also the
        // default read back by getWeexMD5.
        if (md5 == null) {
            return;
        }
        CRMApplication.getDSharedPreferences().edit().putString(Constants.WEEX_VERSION_MD5, md5).commit();
    }

    public static void clearWeexMD5() {
        CRMApplication.getDSharedPreferences().edit().putString(Constants.WEEX_VERSION_MD5, "").commit();
    }

    public static String getWeexMD5() {
        return CRMApplication.getDSharedPreferences().getString(Constants.WEEX_VERSION_MD5, "");
    }

    public static void saveDownloadedVersion(String latestVersion) {
        // UpdateUtil writes "" here to reset the record, and "" is also the default that
        // getDownloadedApkVersion returns.
        CRMApplication.getDSharedPreferences().edit().putString(DOWNLOADED_APK_VERSION, latestVersion).commit();
    }

    public static String getDownloadedApkVersion() {
        return CRMApplication.getDSharedPreferences().getString(DOWNLOADED_APK_VERSION, "");
    }
}
