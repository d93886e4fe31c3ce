/*
 * Small helpers shared by screens: the base url of the Weex bundles, toasts, the logout dialog, a
 * null check and the display width.
 */
package com.cyneza.crm.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.cyneza.crm.LoginActivity;
import com.cyneza.crm.wxcache.CacheManager;

import java.io.File;

public class Utils {

    /**
     * The base the Weex pages are read from: the downloaded bundles once their dist folder is in
     * the JS cache dir, else the server's.
     */
    public static String getWXBaseUrl(Context context) {
        // The folder is checked on every call, so pages switch to local bundles as soon as an
        // unzip has created the dist folder.
        File jsCacheDir = CacheManager.getInstance().getJSCacheDir(context);
        if (new File(jsCacheDir, Constants.WEEX_DIST_DIR).exists()) {
            return Constants.WX_LOCAL + jsCacheDir.getPath();
        }
        return Constants.WX_BASE_URL;
    }

    public static void makeToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Its confirm button logs out and opens the login screen.
     */
    public static Dialog makeLogoutDialog(final Context context, String title, String message) {
        // The dialog can't be cancelled, so it goes away only through its button, which always
        // logs out. The current screen is not finished here.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrefsUtils.setLogout();
                        context.startActivity(new Intent(context, LoginActivity.class));
                    }
                })
                .create();
    }

    /**
     * The caller builds the exception even when object is set; only throwing it depends on the
     * check.
     */
    public static void throwIfNull(Object object, RuntimeException e) {
        if (object == null) {
            throw e;
        }
    }

    public static int getDisplayWidth(Activity activity) {
        // The width in pixels that getMetrics reports for the default display.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
}
