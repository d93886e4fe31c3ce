/*
 * Process-wide setup that runs once at app start. It builds the shared HTTP client, starts the
 * Weex engine with a custom image adapter, enables analytics page collection, and registers one
 * native module and two components under the names scripts use. It then records the app version
 * name and opens the preference stores. All results live in static fields read through static
 * getters, so they are null, or an empty version name, until onCreate has run.
 */
package com.cyneza.crm;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.alibaba.weex.plugin.loader.WeexPluginContainer;
import com.cyneza.crm.utils.PrefsUtils;
import com.cyneza.crm.weex.ImageAdapter;
import com.cyneza.crm.weex.WXActionModule;
import com.cyneza.crm.weex.WXAlternativeView;
import com.cyneza.crm.weex.WXSignInView;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CRMApplication extends Application {
    private final static String TAG = "CRMApplication";

    private static SharedPreferences mDefaultPrefs;
    /**
     * Per-user store. It stays null when no login name is saved, until setSharedPreferences
     * supplies one.
     */
    private static SharedPreferences mUserPrefs;

    private static OkHttpClient sOkHttpClient;

    /**
     * Stays empty if the package lookup in initCurrVersion fails.
     */
    private static String mCurVersionName = "";

    @Override
    public void onCreate() {

        super.onCreate();

        // A single client is shared across the app through getOkHttpClient.
        // With the system property crm.server (e.g. http://127.0.0.1:8089) every request goes to
        // that server instead of the coded host, with the same path and query.
        sOkHttpClient = new OkHttpClient().newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // The property is read on every request, so setting or clearing it takes effect
                // without rebuilding the client.
                String server = System.getProperty("crm.server");
                if (server == null) {
                    return chain.proceed(request);
                }
                // HttpUrl.get throws IllegalArgumentException for a malformed value, which fails
                // the call. A value without a port yields the scheme default, such as 80 for http,
                // so the request's port is always replaced. Path, query, headers and body are
                // kept.
                HttpUrl base = HttpUrl.get(server);
                HttpUrl url = request.url().newBuilder()
                        .scheme(base.scheme()).host(base.host()).port(base.port()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        }).build();

        InitConfig config = new InitConfig.Builder()
                .setImgAdapter(new ImageAdapter())
                .build();

        // The engine is initialized before the module and component registrations that follow.
        WXSDKEngine.initialize(this, config);

        initUMENGStatistics();

        // Both calls share one try, so if module registration throws, the components are not
        // registered. The exception is printed and startup continues.
        try {
            registerModule();
            registerComponent();
        } catch (WXException e) {
            e.printStackTrace();
        }

        initCurrVersion();
        initSharedPreferences();
        // Plugins load last, after the engine and the registrations are in place.
        WeexPluginContainer.loadAll(this);
    }

    void initUMENGStatistics() {
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        // AUTO mode lets the analytics SDK record activity pages on its own.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    public void initCurrVersion() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            mCurVersionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String getCurrApkVersionName() {
        return mCurVersionName;
    }

    public void initSharedPreferences() {
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String userName = PrefsUtils.getLoginName(this);

        // Without a saved login name, the user store is left as it was, which is null at startup.
        if (userName != null) {
            mUserPrefs = PrefsUtils.getPrefsByName(this, userName);
        }
    }

    public static SharedPreferences getDSharedPreferences() {
        return mDefaultPrefs;
    }

    public static SharedPreferences getUSharedPreferences() {
        return mUserPrefs;
    }

    /**
     * Replaces the user store; later getUSharedPreferences calls return this one.
     */
    public static void setSharedPreferences(SharedPreferences prefs) {
        mUserPrefs = prefs;
    }

    public static OkHttpClient getOkHttpClient() {
        return sOkHttpClient;
    }

    private void registerModule() throws WXException {
        // Scripts call WXActionModule through the name GRFWXModule, so renaming it breaks those
        // callers.
        WXSDKEngine.registerModule("GRFWXModule", WXActionModule.class);
    }

    private void registerComponent() throws WXException {
        WXSDKEngine.registerComponent("WXSignInView", WXSignInView.class);
        WXSDKEngine.registerComponent("WXAlternativeView", WXAlternativeView.class);
    }
}
