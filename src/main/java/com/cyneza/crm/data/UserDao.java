/*
 * Builds the requests for login and the signed-in user's data. Each method makes a fresh header
 * map and hands the URL, parameters, headers and listener to RequestCenter. Every call except
 * login sends the bearer held in PrefsUtils, so those calls rely on a bearer already stored there.
 * All of them except login and getCampusList also send the school id. GET variants append a
 * caller-built query string after "?" unchanged, so the caller must URL-encode the values.
 */
package com.cyneza.crm.data;

import android.util.Log;

import com.cyneza.crm.http.RequestCenter;
import com.cyneza.crm.http.ResponseListener;
import com.cyneza.crm.utils.Constants;
import com.cyneza.crm.utils.PrefsUtils;

import java.util.HashMap;
import java.util.Map;

public class UserDao {
    private static final String TAG = "UserDao";

    /**
     * Login is the only call that sends a fixed Basic Authorization instead of the stored bearer.
     * It uses the dedicated login POST in RequestCenter with a form-encoded body.
     */
    public static void requestLogin(Map<String, String> paramPost, ResponseListener listener) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Basic <CLIENT_CREDENTIALS>");
        header.put(Constants.CONTENT_TYPE, "application/x-www-form-urlencoded");
        RequestCenter.jsonLoginPostRequest("https://api2.vendor.example/auth/oauth/token", paramPost, header, listener);
    }

    /**
     * Sends no schoolId header, and the type=2 filter is fixed in the URL.
     */
    public static void getCampusList(ResponseListener responseListener) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", PrefsUtils.getLoginBearer());
        header.put(Constants.CONTENT_TYPE, "application/x-www-form-urlencoded");
        RequestCenter.jsonGetRequest("https://api2.vendor.example/mobile/gpro/v2/department?type=2", header, responseListener);
    }

    public static void getFollowList(String paramGet, ResponseListener responseListener) {
        // For example, "page=1&size=20" gives ".../followUp?page=1&size=20"; an empty string
        // leaves a bare trailing "?".
        String url = "https://api2.vendor.example/mobile/gpro/v2/record/followUp?" + paramGet;
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", PrefsUtils.getLoginBearer());
        header.put(Constants.CONTENT_TYPE, "application/json");
        // String.valueOf turns a numeric school id such as 7 into the header text "7".
        header.put("schoolId", String.valueOf(PrefsUtils.getSchoolID()));
        RequestCenter.jsonGetRequest(url, header, responseListener);
    }

    public static void updateVisitState(String paramGet, ResponseListener responseListener) {
        // paramGet is a query string sent with GET, so it has the same encoding rule as
        // getFollowList.
        String url = "https://api2.vendor.example/mobile/gpro/v2/record/actualVisitDay?" + paramGet;
        Map<String, String> header = new HashMap<>();
        // Unlike getFollowList, no Content-Type header is set here.
        header.put("Authorization", PrefsUtils.getLoginBearer());
        header.put("schoolId", String.valueOf(PrefsUtils.getSchoolID()));
        // The logged URL includes every query value the caller passed.
        Log.d(TAG, "Request url: " + url);
        RequestCenter.jsonGetRequest(url, header, responseListener);
    }

    public static void getMyInfo(ResponseListener responseListener) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", PrefsUtils.getLoginBearer());
        header.put("schoolId", String.valueOf(PrefsUtils.getSchoolID()));
        RequestCenter.jsonGetRequest("https://api2.vendor.example/mobile/gpro/v2/datum/detail", header, responseListener);
    }

    public static void modifyMyInfo(Map<String, String> paramPost, ResponseListener responseListener) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", PrefsUtils.getLoginBearer());
        header.put("schoolId", String.valueOf(PrefsUtils.getSchoolID()));
        // PUT with paramPost as the body; the content type is left to RequestCenter.
        RequestCenter.jsonPutRequest("https://api2.vendor.example/mobile/gpro/v2/datum", paramPost, header, responseListener);
    }

    public static void updatePassword(Map<String, String> paramPost, ResponseListener responseListener) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", PrefsUtils.getLoginBearer());
        header.put("schoolId", String.valueOf(PrefsUtils.getSchoolID()));
        // Same header set as modifyMyInfo; only the endpoint differs.
        RequestCenter.jsonPutRequest("https://api2.vendor.example/mobile/gpro/v2/employee/password", paramPost, header, responseListener);
    }

    public static void getFeedbackType(String paramGet, ResponseListener responseListener) {
        // Query string appended raw, under the same encoding rule as getFollowList.
        String url = "https://api2.vendor.example/mobile/gpro/v2/base?" + paramGet;
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", PrefsUtils.getLoginBearer());
        header.put("schoolId", String.valueOf(PrefsUtils.getSchoolID()));
        RequestCenter.jsonGetRequest(url, header, responseListener);
    }

    public static void addFeedback(Map<String, String> paramPost, ResponseListener responseListener) {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", PrefsUtils.getLoginBearer());
        header.put("schoolId", String.valueOf(PrefsUtils.getSchoolID()));
        // Declares a JSON body, although the parameters arrive as a flat string map.
        header.put(Constants.CONTENT_TYPE, "application/json");
        RequestCenter.jsonPostRequest("https://api2.vendor.example/mobile/gpro/v2/feedback", paramPost, header, responseListener);
    }
}
