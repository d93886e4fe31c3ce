/*
 * Base callback for RequestCenter requests. The default onFailure logs the error and shows a
 * connection-error toast. The default onSuccess reads the body's "code" field and, for 401 with a
 * stored login, shows the logout dialog from reLogin.
 */
package com.cyneza.crm.http;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cyneza.crm.R;
import com.cyneza.crm.utils.PrefsUtils;
import com.cyneza.crm.utils.Utils;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.json.JSONException;

public abstract class ResponseListener {

    Context mContext;

    final String TAG = "ResponseListener";

    public ResponseListener(Context context) {
        mContext = context;
    }

    public void onFailure(IOException e) {
        Log.d(TAG, "Request failed: " + e.toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.makeToast(mContext, mContext.getString(R.string.tip_connected_error));
            }
        });
    }

    public void onSuccess(int code, JsonObject resp) throws IOException, JSONException {
        if (resp == null) return;

        // A missing "code" counts as 0, so only a body like {"code":401} leads to re-login; the
        // HTTP status argument is not consulted.
        int respCode = 0;
        if (resp.getAsJsonPrimitive("code") != null) {
            respCode = resp.getAsJsonPrimitive("code").getAsInt();
        }

        if (respCode == 401) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The login check runs when this task runs on the UI thread, not when the
                    // response arrives.
                    if (PrefsUtils.hasLogin()) {
                        Log.d(TAG, "Start to logout!");
                        reLogin(mContext);
                    }
                }
            });
        }
    }


    void runOnUiThread (Runnable runnable) {
        // Responses arrive on a background thread, so UI work is posted to the Activity; the
        // context must be an Activity or this cast throws ClassCastException.
        Activity activity = (Activity) mContext;
        activity.runOnUiThread(runnable);
    }

    public void reLogin(final Context context) {
        Utils.makeLogoutDialog(context, context.getString(R.string.logout_title), context
                .getString(R.string.tip_login_timeout)).show();
    }
}
