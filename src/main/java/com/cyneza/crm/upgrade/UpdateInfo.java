/*
 * Turns an update-check JSON response into an UpdateInfo: the public parse unwraps an optional
 * "data" object, then the private parse reads the version name and force flag, decides hasUpdate
 * by comparing against the running app's version name, saves the force flag to preferences and
 * sets a fixed download URL.
 */
package com.cyneza.crm.upgrade;

import android.text.TextUtils;
import android.util.Log;

import com.cyneza.crm.CRMApplication;
import com.cyneza.crm.utils.Constants;
import com.cyneza.crm.utils.Logger;
import com.cyneza.crm.utils.PrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo {
    public String updateContent;
    public String versionName;
    public int versionCode;
    public String url;
    public String md5;

    public boolean isSilent=false;
    public boolean isAutoInstall=true;
    public boolean force=false;
    public boolean hasUpdate = false;

    public static UpdateInfo parse(String result) throws JSONException {
        Log.d("UpdateInfo","result: "+result);
        JSONObject resultObj = new JSONObject(result);
        // Without a "data" key the top-level object itself is read.
        if(resultObj.has("data")){
            resultObj = resultObj.getJSONObject("data");
        }
        return parse(resultObj);
    }

    private static UpdateInfo parse(JSONObject versionInfo) {
        UpdateInfo appUpdate = new UpdateInfo();
        if (versionInfo == null)
            return appUpdate;
        appUpdate.versionName = versionInfo.optString(Constants.APK_VERSION);
        appUpdate.hasUpdate = hasUpdate(appUpdate.versionName);
        // optInt yields 0 when the key is absent, so force is true only for exactly 1.
        int forceFlag = versionInfo.optInt(Constants.APK_FORCE_UPDATE);
        appUpdate.force = forceFlag == 1;
        PrefsUtils.saveForceVersion(appUpdate.force);
        appUpdate.url = "https://downloads.example/app/weex/v2/CrmApp.apk";
        return appUpdate;
    }

    //对比版本决定是否升级
    private static boolean hasUpdate(String serverVersion) {
        Logger.d("giraffe_update","Find version: "+serverVersion);
        String currentVer = CRMApplication.getCurrApkVersionName();

        // optString gives "" for a missing version, which reports no update.
        if (TextUtils.isEmpty(serverVersion)) {
            return false;
        }
        Log.d("UpdateInfo","current version: "+currentVer);

        // Plain string inequality, not ordering: server "2.0" against current "2.1" still counts
        // as an update.
        return !currentVer.equals(serverVersion);

    }

}
