/*
 * Hosts one Weex page per activity. onCreate builds a WXSDKInstance that listens for its own
 * render events. Each lifecycle, permission and activity-result callback is then handed to that
 * instance, so the page sees the same state changes as the screen. A subclass fills mContainer,
 * and optionally mUri and mParams, then calls loadUrl, which renders the page with the login and
 * school values from PrefsUtils. When the instance reports its root view, onViewCreated puts it
 * into mContainer in place of whatever was shown. mInstance exists only from onCreate on, so
 * loadUrl and every callback below need super.onCreate to have run first.
 */
package com.cyneza.crm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.cyneza.crm.utils.Constants;
import com.cyneza.crm.utils.PrefsUtils;
import com.cyneza.crm.utils.Utils;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for screens rendered by one Weex instance into mContainer, the activity twin of
 * WXBaseFragment. Subclasses set mContainer, mUri and mParams, then call loadUrl.
 */
public abstract class AbsWeexActivity extends BaseActivity implements IWXRenderListener {
    private static final String TAG = "AbsWeexActivity";
    protected WXSDKInstance mInstance;
    protected ViewGroup mContainer;
    protected Uri mUri;
    /** JSON handed to the page as its init data. */
    protected String mParams;
    private String mUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = new WXSDKInstance(this);
        // Registering before any render is what lets onViewCreated receive the page's root view.
        mInstance.registerRenderListener(this);
        mInstance.onActivityCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mInstance.onActivityStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInstance.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mInstance.onActivityPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mInstance.onActivityStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mInstance.onActivityDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        mInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        mInstance.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void loadUrl(String url) {
        mUrl = url;
        // Checked before rendering because onViewCreated adds the page's view to mContainer. The
        // exception object is built on every call, even when the container is set.
        Utils.throwIfNull(mContainer, new RuntimeException("Can't render page, container is null"));
        Map<String, Object> args = new HashMap<>();
        args.put(Constants.PARAM_BUNDLE_URL, url);
        // Token, school and user are read from PrefsUtils on each call, so a reload after a change
        // of school or user sends the new values.
        args.put(Constants.BEARER, PrefsUtils.getLoginBearer());
        args.put(Constants.SCHOOL_ID, PrefsUtils.getSchoolID());
        args.put(Constants.INSTANCE_ID, mInstance.getInstanceId());
        args.put(Constants.USER_ID, PrefsUtils.getCurrentUserID());
        // Tells the page where bundles are read from: the local cache dir or the server, as
        // Utils.getWXBaseUrl decides at this moment.
        args.put(Constants.BUNDLE_PATH, Utils.getWXBaseUrl(this));
        // TAG goes in as the page name. mParams is the init data and stays null if the subclass
        // set none. APPEND_ASYNC renders asynchronously.
        mInstance.renderByUrl(TAG, url, args, mParams, WXRenderStrategy.APPEND_ASYNC);
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        // Clearing first leaves a single page in the container when loadUrl runs again on the same
        // activity.
        mContainer.removeAllViews();
        mContainer.addView(view);
    }

    /**
     * Render results and errors are not acted on here; subclasses override these methods to react.
     */
    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {
    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
    }

    /** The page asks for a search button that opens url; subclasses with a toolbar show it. */
    public void showSearchButton(String url) {
    }

    /** The page asks for an add button that opens url; subclasses with a toolbar show it. */
    public void showAddButton(String url) {
    }
}
