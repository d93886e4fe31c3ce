/* Stand-in for the Weex SDK (not served by any registry): only the members this app calls. */
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.taobao.weex.common.WXRenderStrategy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * No JavaScript runs here: renderByUrl reads the bundle (file: or http(s):) off the main thread and
 * then hands the listener a plain root view that names the page, or an exception when the bundle
 * can't be read.
 */
public class WXSDKInstance {
    private static final String TAG = "WXSDKInstance";
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final Context mContext;
    private final String mInstanceId = String.valueOf(sNextId.getAndIncrement());
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IWXRenderListener mRenderListener;
    private volatile boolean mDestroyed;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        mRenderListener = listener;
    }

    public void renderByUrl(String pageName, final String url, Map<String, Object> options,
                            final String jsonInitData, WXRenderStrategy flag) {
        Log.d(TAG, "render " + pageName + " " + url + " options " + options + " data " + jsonInitData);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final int length = readBundle(url).length;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            TextView root = new TextView(mContext);
                            root.setText(url);
                            root.setTag(jsonInitData);
                            mRenderListener.onViewCreated(WXSDKInstance.this, root);
                            mRenderListener.onRenderSuccess(WXSDKInstance.this, length, 0);
                        }
                    });
                } catch (final IOException | RuntimeException e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mRenderListener.onException(WXSDKInstance.this, "wx_network_error", String.valueOf(e));
                        }
                    });
                }
            }
        }).start();
    }

    private void post(final Runnable callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && mRenderListener != null) {
                    callback.run();
                }
            }
        });
    }

    private static byte[] readBundle(String url) throws IOException {
        Uri uri = Uri.parse(url);
        InputStream in = "file".equals(uri.getScheme())
                ? new FileInputStream(new File(uri.getPath())) : new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        Log.d(TAG, "global event " + eventName + " -> instance " + mInstanceId);
    }

    public void onActivityCreate() {
    }

    public void onActivityStart() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
        destroy();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void destroy() {
        mDestroyed = true;
    }
}
