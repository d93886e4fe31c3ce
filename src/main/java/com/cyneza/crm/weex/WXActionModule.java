/*
 * Exposes native actions to Weex JavaScript pages: opening Weex pages, web views and external
 * intents, starting the login and campus screens, changing the hosting screen's toolbar, returning
 * stored login and school values through callbacks, and reporting page views to Umeng. Every
 * method works through the context of mWXSDKInstance. The toolbar, search, add and exit methods
 * cast that context to AbsWeexActivity, so they fail with a ClassCastException on any other host.
 */
package com.cyneza.crm.weex;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cyneza.crm.AbsWeexActivity;
import com.cyneza.crm.LoginActivity;
import com.cyneza.crm.SelectCampusActivity;
import com.cyneza.crm.WXPageActivity;
import com.cyneza.crm.WebViewActivity;
import com.cyneza.crm.utils.Constants;
import com.cyneza.crm.utils.PrefsUtils;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.umeng.analytics.MobclickAgent;

public class WXActionModule extends WXModule {
    private final String TAG = "WXActionModule";
    @JSMethod
    public void openURL(String uriString, String data) {
        if(TextUtils.isEmpty(uriString)) return;
        Uri uri = Uri.parse(uriString);
        String scheme = uri.getScheme();
        Log.d(TAG, "from weex uri: " + uriString + " data: " + (data != null ? data : "null"));

        // A URI with no scheme or with http, https or file opens in WXPageActivity with data
        // attached under WEEX_PARAMS. Any other scheme, such as "tel:123", goes to ACTION_VIEW
        // without the data, and startActivity throws if no app handles it.
        if (scheme == null || scheme.equals("http") || scheme.equals("https") || scheme.equals("file")) {
            Intent intent = new Intent(mWXSDKInstance.getContext(), WXPageActivity.class);
            intent.setData(uri);
            intent.putExtra(Constants.WEEX_PARAMS, data);
            mWXSDKInstance.getContext().startActivity(intent);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            mWXSDKInstance.getContext().startActivity(intent);
        }

    }

    /**
     * Uses the same branching and the same target activities as openURL.
     */
    @JSMethod
    public void presentURL(String uriString, String data) {
        if(TextUtils.isEmpty(uriString)) return;
        Uri uri = Uri.parse(uriString);
        String scheme = uri.getScheme();
        Log.d(TAG, "from weex uri: " + uriString + " data: " + (data != null ? data : "null"));

        if (scheme == null || scheme.equals("http") || scheme.equals("https") || scheme.equals("file")) {
            Intent intent = new Intent(mWXSDKInstance.getContext(), WXPageActivity.class);
            intent.setData(uri);
            intent.putExtra(Constants.WEEX_PARAMS, data);
            mWXSDKInstance.getContext().startActivity(intent);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            mWXSDKInstance.getContext().startActivity(intent);
        }

    }
    @JSMethod
    public void setNavigatorTitle(String title) {
        Log.d(TAG, "Actionbar title: " + title);
        ((AbsWeexActivity)mWXSDKInstance.getContext()).setToolbarTitle(title);
    }

    /**
     * The callback receives the stored bearer value, so pages can authenticate their own requests.
     */
    @JSMethod
    public void token(JSCallback jsCallback) {
        jsCallback.invoke(PrefsUtils.getLoginBearer());
    }

    @JSMethod
    public void currentSchool(JSCallback jsCallback) {
        jsCallback.invoke(PrefsUtils.getCurrentSchool());
    }
    @JSMethod
    public void schoolList(JSCallback jsCallback) {
        jsCallback.invoke(PrefsUtils.getSchoolList());
    }

    @JSMethod
    public void getSchoolID(JSCallback jsCallback) {
        jsCallback.invoke(PrefsUtils.getSchoolID());
    }
    /**
     * The argument is ignored; the "switch" extra tells SelectCampusActivity it was opened to
     * change campus.
     */
    @JSMethod
    public void switchSchool(String useless) {
        Intent intent = new Intent(mWXSDKInstance.getContext(), SelectCampusActivity.class);
        intent.putExtra("switch", true);
        mWXSDKInstance.getContext().startActivity(intent);
    }

    /**
     * Closes the whole hosting activity, not only the Weex page inside it.
     */
    @JSMethod
    public void exitCurrentPage() {
        ((AbsWeexActivity)mWXSDKInstance.getContext()).finish();
    }

    @JSMethod
    public void showSearchButton(String item) {
        ((AbsWeexActivity)mWXSDKInstance.getContext()).showSearchButton(item);
    }

    @JSMethod
    public void showAddButton(String item) {
        ((AbsWeexActivity)mWXSDKInstance.getContext()).showAddButton(item);

    }

    @JSMethod
    public void hasLogin(JSCallback jsCallback) {
        jsCallback.invoke(PrefsUtils.hasLogin());
    }

    @JSMethod
    public void logBackIn() {
        Intent intent = new Intent(mWXSDKInstance.getContext(), LoginActivity.class);
        mWXSDKInstance.getContext().startActivity(intent);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and places no call.
     */
    @JSMethod
    public void phoneCall(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
        // NEW_TASK lets startActivity succeed when the instance context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mWXSDKInstance.getContext().startActivity(intent);
    }

    /**
     * The title travels under WebViewActivity.TB_TITLE for the web view's toolbar.
     */
    @JSMethod
    public void pushWebView(String uriString, String tbTitle) {
        Log.d(TAG, "urlString: " + uriString + "title: " + tbTitle);
        Uri uri = Uri.parse(uriString);
        Intent intent = new Intent(mWXSDKInstance.getContext(), WebViewActivity.class);
        intent.setData(uri);
        intent.putExtra(WebViewActivity.TB_TITLE, tbTitle);
        mWXSDKInstance.getContext().startActivity(intent);
    }

    /**
     * Umeng times the page from here until endLogPage is called with the same name.
     */
    @JSMethod
    public void beginLogPage(String logPage) {
        MobclickAgent.onPageStart(logPage);
    }

    @JSMethod
    public void endLogPage(String logPage) {
        MobclickAgent.onPageEnd(logPage);
    }
}
