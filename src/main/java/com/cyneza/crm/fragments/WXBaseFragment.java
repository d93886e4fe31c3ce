package com.cyneza.crm.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyneza.crm.utils.Constants;
import com.cyneza.crm.utils.PrefsUtils;
import com.cyneza.crm.utils.Utils;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for pages rendered by one Weex instance into mContainer. It forwards fragment lifecycle
 * events to that instance and listens locally for refresh and reload broadcasts.
 */
public abstract class WXBaseFragment extends BaseFragment implements IWXRenderListener {
    private static final String TAG = "WXBaseFragment";
    /**
     * Null before onActivityCreated and after destroyWeexInstance. The lifecycle forwarders check
     * for null, but renderPageByURL does not.
     */
    protected WXSDKInstance mInstance;
    protected Uri mUri;
    private WxRefreshListener mRefreshListener;
    private WxReloadListener mReloadListener;
    private String mPageName = "WXBaseFragment";
    protected ViewGroup mContainer;
    protected BroadcastReceiver mBroadcastReceiver;
    private String mUrl;

    public void setPageName(String pageName) {
        mPageName = pageName;
    }

    public String getPageName() {
        return mPageName;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (null != mInstance) {
            mInstance.onActivityStart();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance must exist before any render. Subclasses set the container and call loadUrl
        // or renderPage only after this super call.
        createWeexInstance();
        mInstance.onActivityCreate();
        // A receiver a subclass assigned to mBroadcastReceiver before this point is used.
        // Otherwise the default receiver is installed.
        registerBroadcastReceiver(mBroadcastReceiver, null);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (null != mInstance) {
            mInstance.onActivityResume();
            // Fired on every resume, not only after a school change, so the page must handle
            // repeated events.
            mInstance.fireGlobalEventCallback("switchSchool", null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != mInstance) {
            mInstance.onActivityPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != mInstance) {
            mInstance.onActivityStop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The instance sees the result before super does.
        if (null != mInstance) {
            mInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != mInstance) {
            mInstance.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mInstance) {
            mInstance.onActivityDestroy();
        }
        // This also clears both listeners, so a late broadcast finds nothing to run.
        unregisterBroadcastReceiver();
    }

    /**
     * This interface is called when the layout of the content is changed,such as the dom changed
     * or trigger layout changed.
     *
     * @param instance The instance from which the view derives.
     * @param view     The root view of current instance.
     */
    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        // Each layout callback replaces the container's content with the instance's root view.
        // Without a container, the view is not shown.
        if (null != mContainer) {
            mContainer.removeAllViews();
            mContainer.addView(view);

        }
    }

    /**
     * When run to some specific api like {@code camera}, You may need to check the permission
     * {@code android.permission.CAMERA} first.
     * <p>
     * You can rewrite this method for specific usage.
     *
     * @param requestCode The request code for permission
     * @param permission  Which permission you want to check
     * @param task        Which task need to run if the permission is permit
     */
    public void runWithPermissionsCheck(int requestCode, String permission, Runnable task) {
        // When a rationale is due, only a toast appears and no request is made. The task runs only
        // if the permission is already granted; a later grant arrives in
        // onRequestPermissionsResult and does not run it.
        if (ContextCompat.checkSelfPermission(getContext(),
                permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    permission)) {
                Toast.makeText(getActivity(), "please give me the permission", Toast.LENGTH_SHORT)
                        .show();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{permission},
                        requestCode);
            }
        } else {
            if (null != task) {
                task.run();
            }
        }
    }

    /**
     * This interface is called when the content of the page is ready, This call back is good
     * place to init the page if necesssary.
     *
     * @param instance The instance from which the view derives.
     * @param width    The width of this instance
     * @param height   The height of this instance
     */
    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        // weexLoaded records the last outcome: true after a render success, false after an
        // exception.
        weexLoaded = true;
    }

    /**
     * This interface is called when the layout changed. We may recycle the resource here.
     *
     * @param instance The instance from which the view derives.
     * @param width    The width of this instance
     * @param height   The height of this instance
     */
    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {

    }

    /**
     * This interface is called while arror occurs.
     *
     * @param instance The instance from which the view derives.
     * @param errCode  The error code.
     * @param msg      The error message.
     */
    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
        weexLoaded = false;
    }

    protected final ViewGroup getContainer() {
        return mContainer;
    }

    protected final void setContainer(ViewGroup container) {
        mContainer = container;
    }

    protected void destroyWeexInstance() {
        if (null != mInstance) {
            // The listener is removed before destroy so the old instance cannot call back into
            // this fragment.
            mInstance.registerRenderListener(null);
            mInstance.destroy();
            mInstance = null;
        }
    }

    protected void createWeexInstance() {
        // At most one instance stays alive. The previous one is destroyed before its replacement
        // is built.
        destroyWeexInstance();
        mInstance = new WXSDKInstance(getContext());
        mInstance.registerRenderListener(this);
    }

    protected void renderPageByURL(String url) {
        renderPageByURL(url, null);
    }

    protected void renderPageByURL(String url, String initData) {
        // A container must be set before rendering, or this throws.
        Utils.throwIfNull(mContainer, new RuntimeException("Can't render page, container is null"));
        Map<String, Object> args = new HashMap<>();
        args.put(Constants.PARAM_BUNDLE_URL, url);
        // Session values are read at render time, so a reload after login or a school change sends
        // the current ones.
        args.put(Constants.BEARER, PrefsUtils.getLoginBearer());
        args.put(Constants.SCHOOL_ID, PrefsUtils.getSchoolID());
        // The instance id belongs to the current instance, and each createWeexInstance yields a
        // new id.
        args.put(Constants.INSTANCE_ID, mInstance.getInstanceId());
        args.put(Constants.USER_ID, PrefsUtils.getCurrentUserID());
        args.put(Constants.BUNDLE_PATH, Utils.getWXBaseUrl(getContext()));
        // Rendering is asynchronous. The view arrives later through onViewCreated(WXSDKInstance,
        // View).
        mInstance.renderByUrl(getPageName(), url, args, initData, WXRenderStrategy.APPEND_ASYNC);
    }

    public class DefaultBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.ACTION_DEBUG_INSTANCE_REFRESH.equals(intent.getAction())) {
                if (mRefreshListener != null) {
                    mRefreshListener.onRefresh();
                }
            } else if ("js_framework_reload".equals(intent.getAction())) {
                if (mReloadListener != null) {
                    mReloadListener.onReload();
                }
            }
        }
    }

    public void registerBroadcastReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Call at most once per unregisterBroadcastReceiver with a new receiver, because the field
        // tracks only the latest one; the same receiver is registered again only once.
        mBroadcastReceiver = receiver != null ? receiver : new DefaultBroadcastReceiver();

        if (filter == null) {
            filter = new IntentFilter();
        }
        // Both actions are always added, even to a caller's filter.
        filter.addAction(Constants.ACTION_DEBUG_INSTANCE_REFRESH);
        filter.addAction("js_framework_reload");

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, filter);

        // Defaults are installed only if no listener is set. Both rebuild the instance and
        // re-render the current mUrl.
        if (mReloadListener == null) {
            setReloadListener(new WxReloadListener() {
                @Override
                public void onReload() {
                    createWeexInstance();
                    renderPage();
                }
            });
        }

        if (mRefreshListener == null) {
            setRefreshListener(new WxRefreshListener() {
                @Override
                public void onRefresh() {
                    createWeexInstance();
                    renderPage();
                }
            });
        }
    }

    public void unregisterBroadcastReceiver() {
        if (null != mBroadcastReceiver) {
            // This needs a context, so it must run while attached. onDestroy still qualifies.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        setReloadListener(null);
        setRefreshListener(null);
    }

    public interface WxReloadListener {
        void onReload();
    }

    public interface WxRefreshListener {
        void onRefresh();
    }

    public void setReloadListener(WxReloadListener reloadListener) {
        mReloadListener = reloadListener;
    }

    public void setRefreshListener(WxRefreshListener refreshListener) {
        mRefreshListener = refreshListener;
    }

    //将传进来的url,设置为mUrl,调用renderPage加载
    public void loadUrl(String url) {
        // The url is stored first, so a later refresh or reload re-renders the same page.
        setUrl(url);
        renderPage();
    }

    protected void preRenderPage() {

    }

    protected void renderPage() {
        // Rendering is asynchronous, so postRenderPage runs before the page is actually shown.
        preRenderPage();
        Log.d("myweex", "Url: " + mUrl);
        renderPageByURL(mUrl);
        postRenderPage();
    }

    protected void postRenderPage() {

    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;

    }

    boolean weexLoaded = false;

    //是否是本地文件
    protected boolean isLocalPage() {
        boolean isLocalPage = true;
        if (mUri != null) {
            String scheme = mUri.getScheme();
            if (mUri.isHierarchical()) {
                isLocalPage = !(TextUtils.equals(scheme, "http") || TextUtils.equals(scheme, "https"));
            }
        }
        return isLocalPage;
    }
}
