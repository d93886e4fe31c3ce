/*
 * Fetches version information and apk downloads by passing a fixed or caller-supplied URL to
 * RequestCenter.jsonGetRequest with no headers. The outcome goes to the given ResponseListener.
 */
package com.cyneza.crm.data;

import com.cyneza.crm.http.RequestCenter;
import com.cyneza.crm.http.ResponseListener;

public class AppDao {
    /**
     * 获取服务端WeexVersion版本信息
     */
    public static void getWeexVersion(ResponseListener responseListener) {
        RequestCenter.jsonGetRequest("https://d.vendor.example/app/weex/v2/wxversion.json", null, responseListener);
    }

    public static void getApkVersion(ResponseListener responseListener) {
        RequestCenter.jsonGetRequest("https://d.vendor.example/app/weex/v2/apkupdate.json", null, responseListener);
    }

    public static void downloadApk(String url, ResponseListener responseListener) {
        // Uses the same JSON GET path as the version lookups, so the listener gets whatever
        // RequestCenter makes of the response.
        RequestCenter.jsonGetRequest(url, null, responseListener);
    }
}
