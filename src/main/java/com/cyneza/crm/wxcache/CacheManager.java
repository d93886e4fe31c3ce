/*
 * Keeps a local copy of the Weex JS bundles in step with the server. checkVersion asks AppDao for
 * the current package md5, and needUpdate compares it with the md5 stored through PrefsUtils,
 * forcing an update when the unpacked dist path is gone. downloadWeexZIP then fetches the zip
 * through DownloadFile into a temp directory, unpacks it into the bundles directory and removes
 * the zip. All paths hang off getDiskCacheDir, and each directory getter creates its folder on
 * demand.
 */
package com.cyneza.crm.wxcache;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.cyneza.crm.data.AppDao;
import com.cyneza.crm.http.ResponseListener;
import com.cyneza.crm.utils.Constants;
import com.cyneza.crm.utils.PrefsUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

public class CacheManager {
    private static final String TAG = "CacheManager";

    static CacheManager mManager;

    public static CacheManager getInstance() {
        // The field is checked again under the class lock so two threads racing on the first call
        // do not both construct an instance; later calls skip the lock.
        if (mManager == null) {
            synchronized (CacheManager.class) {
                if (mManager == null) {
                    mManager = new CacheManager();
                }
            }
        }

        return mManager;
    }

    /**
     * 检查wx离线包是否需要更新
     */
    public void checkVersion(final Context context) {
        AppDao.getWeexVersion(new ResponseListener(context) {

            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.d(TAG, "request failed！");
            }

            @Override
            public void onSuccess(int code, JsonObject data) throws IOException, JSONException {
                super.onSuccess(code, data);
                if (data != null) {
                    String md5 = data.get(Constants.WEEX_VERSION_MD5).getAsString();
                    Log.d(TAG, "md5Str: " + md5);

                    // needUpdate may also clear the stored md5 as a side effect, when the dist
                    // path is missing.
                    if (needUpdate(context, md5)) {
                        JsonElement urlJson = data.get(Constants.WEEX_ZIP_URL);
                        // The md5 is saved only once its bundles are in place; a failed download
                        // is tried again on the next check.
                        if (urlJson != null) {
                            try {
                                downloadWeexZIP(context, urlJson.getAsString());
                                PrefsUtils.saveWeexMD5(md5);
                            } catch (RuntimeException e) {
                                Log.d(TAG, "download weex zip failed: " + e);
                            }
                        }
                    } else {
                        Log.d(TAG, "The current version is newest!");
                    }
                }
            }
        });
    }

    /**
     * Returns true whenever the unpacked dist path is absent, and wipes the stored md5 so it
     * cannot match before a fresh download. Otherwise it is true only when a non-null remote md5
     * differs from the stored one, so a null remote md5 never triggers an update.
     */
    boolean needUpdate(Context context, String remoteMD5) {
        // 额外验证小部分bundles用户误删的情况
        String firstBundlePath = getJSCacheDir(context).getPath() + Constants.WEEX_DIST_DIR;
        if (!new File(firstBundlePath).exists()) {
            PrefsUtils.clearWeexMD5();
            return true;
        } else {
            return remoteMD5 != null && !remoteMD5.equals(PrefsUtils.getWeexMD5());
        }
    }


    /**
     * 下载weex离线包并解压
     */
    void downloadWeexZIP(Context context, String url) {
        File tempDir = getJSCacheTempDir(context);
        File destFile = getJSCacheFile(context);
        File dir = getJSCacheDir(context);

        Log.d(TAG, "start download weex zip!");

        // DownloadFile leaves a complete dist.zip inside the bundles directory, which is then
        // expanded into that same directory; any RuntimeException propagates to checkVersion, so
        // the md5 is not saved.
        try {
            DownloadFile.download(url, destFile, tempDir);
            unzipFile(destFile, dir);
        } finally {
            destFile.delete();
            tempDir.delete();
        }
    }

    protected void unzipFile(File file, File dir) {
        DecompressZip decompressZip = new DecompressZip(file.getPath(), dir.getPath() + File.separator);
        decompressZip.unzip();
    }


    public String getDiskCacheDir(Context context) {
        String cachePath;
        // External cache is used when storage is mounted or not removable and the app has an
        // external cache directory; otherwise the internal cache directory is used.
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) && context.getExternalCacheDir() != null) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }

        File cacheDir = new File(cachePath);
        if (!cacheDir.exists()) {
            // mkdir creates a single level only, so a missing parent leaves the directory absent.
            cacheDir.mkdir();
        }

        Log.d(TAG, "disk cache directory: " + cachePath);
        return cachePath;
    }

    // JS缓存文件夹
    public File getJSCacheDir(Context context) {
        String path = getDiskCacheDir(context) + File.separator + "bundles";

        File cacheDir = new File(path);
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        Log.d(TAG, "JS cache directory: " + path);
        return cacheDir;
    }

    public File getJSCacheTempDir(Context context) {
        String path = getDiskCacheDir(context) + File.separator + "temp";

        File tempDir = new File(path);
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }

        Log.d(TAG, "JS cache temp directory: " + path);
        return tempDir;
    }

    // zip缓存文件
    public File getJSCacheFile(Context context) {
        // The archive lives inside the bundles directory, so it is unpacked next to itself and
        // must be deleted afterwards.
        return new File(getJSCacheDir(context).getPath() + File.separator + "dist.zip");
    }

    public void clearJSCache(Context context) {
        File dir = getJSCacheDir(context);
        for (File file : dir.listFiles()) {
            delete(file);
        }

        dir.delete();
    }

    static void delete(File file) {
        // listFiles returns null for a plain file, which ends the recursion; children go first
        // because File.delete fails on a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

}
