/*
 * Builder-style version check: call create, then setUrl, setWifiOnly and
 * setOnVersionCheckListener, then check or simpleCheck. Both of the last two go through fetch.
 * fetch skips the request when Wi-Fi is required but absent. Otherwise it GETs the url, wraps the
 * parsed UpdateInfo in an UpdateAgent, and posts it to a listener on the main thread. check uses
 * its own listener, which shows the upgrade dialog only when hasUpdate is set, while simpleCheck
 * hands every result to the caller's listener.
 */
package com.cyneza.crm.upgrade;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.cyneza.crm.R;
import com.cyneza.crm.http.RequestCenter;
import com.cyneza.crm.http.ResponseListener;
import com.google.gson.JsonObject;

import org.json.JSONException;

import java.io.IOException;

/**
 * Fetches the version file at the url and parses it with UpdateInfo. check() asks the user to
 * upgrade when another version is found; simpleCheck() only tells the listener.
 */
public class UpdateManager {
    private final Context mContext;
    private String mUrl;
    private boolean mWifiOnly;
    private OnVersionCheckListener mListener;

    private UpdateManager(Context context) {
        mContext = context;
    }

    public static UpdateManager create(Context context) {
        return new UpdateManager(context);
    }

    public UpdateManager setUrl(String url) {
        mUrl = url;
        return this;
    }

    public UpdateManager setWifiOnly(boolean wifiOnly) {
        mWifiOnly = wifiOnly;
        return this;
    }

    public UpdateManager setOnVersionCheckListener(OnVersionCheckListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * When the server reports no update, no dialog appears and mListener is not called.
     */
    public void check() {
        fetch(new OnVersionCheckListener() {
            @Override
            public void onChecked(UpdateAgent agent) {
                if (agent.getInfo().hasUpdate) {
                    prompt(agent);
                }
            }
        });
    }

    public void simpleCheck() {
        // With no listener set, the request is still sent, but fetch drops its answer.
        fetch(mListener);
    }

    private void fetch(final OnVersionCheckListener listener) {
        // In this case nothing is requested and the listener is never called.
        if (mWifiOnly && !UpdateUtil.checkWifi(mContext)) {
            UpdateUtil.log("No Wi-Fi, the version check waits.");
            return;
        }
        RequestCenter.jsonGetRequest(mUrl, null, new ResponseListener(mContext) {
            @Override
            public void onSuccess(int code, JsonObject resp) throws IOException, JSONException {
                // The base listener's handling comes first. A null body or a null listener then
                // ends the method without parsing.
                super.onSuccess(code, resp);
                if (resp == null || listener == null) {
                    return;
                }
                final UpdateAgent agent = new UpdateAgent(mContext, UpdateInfo.parse(resp.toString()));
                // Posted to the main looper so the listener, and the dialog shown by check, run on
                // the UI thread whichever thread delivered the response.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChecked(agent);
                    }
                });
            }
        });
    }

    private void prompt(final UpdateAgent agent) {
        // A forced version makes the dialog impossible to cancel with back or an outside tap, and
        // the check below also leaves it without a cancel button.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(R.string.update_title)
                .setMessage(mContext.getString(R.string.update_message, agent.getInfo().versionName))
                .setCancelable(!agent.getInfo().force)
                .setPositiveButton(R.string.update_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        agent.doUpgrade();
                    }
                });
        if (!agent.getInfo().force) {
            builder.setNegativeButton(R.string.update_cancel, null);
        }
        builder.show();
    }
}
