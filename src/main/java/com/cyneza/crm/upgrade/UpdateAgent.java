/*
 * Downloads and installs the apk of one found version. doUpgrade prepares the external cache dir,
 * passes the version to UpdateUtil.setUpdate, and streams the response body into a file named
 * after that version with OkHttp. The install step is posted to the main looper once the file is
 * complete. A failed request or a non-2xx status is only logged: nothing is installed and the
 * caller is not told.
 */
package com.cyneza.crm.upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyneza.crm.CRMApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One found version: doUpgrade downloads its apk into the external cache dir, under UpdateUtil's
 * names for that version, and then installs it.
 */
public class UpdateAgent {
    private final Context mContext;
    private final UpdateInfo mInfo;

    UpdateAgent(Context context, UpdateInfo info) {
        mContext = context;
        mInfo = info;
    }

    public UpdateInfo getInfo() {
        return mInfo;
    }

    public void doUpgrade() {
        // The download file is opened in this folder.
        UpdateUtil.ensureExternalCacheDir(mContext);
        UpdateUtil.setUpdate(mContext, mInfo.versionName);
        final File apk = new File(mContext.getExternalCacheDir(),
                UpdateUtil.getUpdateApkName(mInfo.versionName) + ".apk");
        Request request = new Request.Builder().url(mInfo.url).build();
        CRMApplication.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                UpdateUtil.log("apk download failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is closed by hand on this path because the try block below, which would
                // close it, is skipped.
                if (!response.isSuccessful()) {
                    UpdateUtil.log("apk download failed: HTTP " + response.code());
                    response.close();
                    return;
                }
                try (InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[8192];
                    // FileOutputStream truncates any apk left for the same version by an earlier
                    // attempt. The loop copies up to 8 KB at a time until read returns -1.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // OkHttp calls back on its own thread, so the install is posted to the main
                // thread, after the try has closed both streams.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        UpdateUtil.install(mContext, false);
                    }
                });
            }
        });
    }
}
