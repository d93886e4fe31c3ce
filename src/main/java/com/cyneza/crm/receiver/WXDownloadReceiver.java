package com.cyneza.crm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyneza.crm.wxcache.CacheManager;

/**
 * On "update_bundles" the Weex bundles are checked against the server and downloaded when they
 * changed.
 */
public class WXDownloadReceiver extends BroadcastReceiver {
    public static final String ACTION_UPDATE_BUNDLES = "update_bundles";

    public IntentFilter getIntentFilter() {
        return new IntentFilter(ACTION_UPDATE_BUNDLES);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CacheManager.getInstance().checkVersion(context);
    }
}
