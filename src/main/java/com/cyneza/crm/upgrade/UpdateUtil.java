/*
 * Keeps one downloaded app update in the external cache directory and installs it only while it is
 * still needed. The version recorded in preferences names two files: a bare marker, and the same
 * name with ".apk" added. setUpdate moves the record to a new version and deletes the old
 * version's files. install first uses verify to check that the running version name differs, then
 * checks that the archive's signatures match the installed package, and only then starts an
 * ACTION_VIEW intent for the archive. verifyApkDownloaded wipes the files and the record once the
 * running version equals the recorded one. Other helpers build the check URL, test connectivity
 * and read streams.
 */
package com.cyneza.crm.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.cyneza.crm.CRMApplication;
import com.cyneza.crm.utils.Logger;
import com.cyneza.crm.utils.PrefsUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateUtil {
    private static final String KEY_UPDATE = "giraffe.update.prefs.update";
    private static final String KEY_IGNORE = "giraffe.update.prefs.ignore";
    private static final String TAG = "giraffe.update";

    /**
     * The version string is appended to this prefix, so version "2.1" gives "giraffe_crm_2.1" for
     * the marker and "giraffe_crm_2.1.apk" for the package.
     */
    public static final String APK_BASE_NAME = "giraffe_crm_";

    /**
     * Reads Logger.DEBUG on every call, so switching that static flag also silences these
     * messages.
     */
    public static void log(String msg) {
        if (Logger.DEBUG) {
            Log.i(TAG, msg);
        }
    }

    /**
     * Built from the recorded version, so it names the current download only while the preference
     * is set; with nothing recorded it is just the prefix.
     */
    public static String getAPKName() {
        String version = PrefsUtils.getDownloadedApkVersion();
        return APK_BASE_NAME + version;
    }


    public static String getUpdateApkName(String version) {
        return APK_BASE_NAME + version;
    }

    /**
     * The file name is computed before the record is reset, because the name is derived from that
     * record. Only the ".apk" file is deleted here, not the bare marker.
     */
    public static void clean(Context context) {
        File apk = new File(context.getExternalCacheDir(), getAPKName() + ".apk");
        log("apk ==> " + apk.toString());
        if (apk.exists()) {
            apk.delete();
        }
        // 重置已下载版本信息
        PrefsUtils.saveDownloadedVersion("");
    }

    /**
     * Does nothing for a null or empty version, or for a version already recorded. Otherwise the
     * old name is read before the record is overwritten, so the previous version's files can still
     * be found and deleted.
     */
    public static void setUpdate(Context context, String currVersion) {
        if (TextUtils.isEmpty(currVersion)) {
            return;
        }
        String storedVerName = PrefsUtils.getDownloadedApkVersion();

        // 该版本已经记录过，不再重复处理
        if (currVersion.equals(storedVerName)) {
            log("The find version is save to the last checked!");
            return;
        }

        // 删除旧版本信息
        File updateTemp = new File(context.getExternalCacheDir(), getUpdateApkName(storedVerName) + ".apk");
        if (updateTemp.exists()) {
            log("Delete the downloaded file before!");
            updateTemp.delete();
        }

        // The same name without ".apk" is the marker file that an earlier setUpdate call created.
        updateTemp = new File(context.getExternalCacheDir(), getUpdateApkName(storedVerName));
        if (updateTemp.exists()) {
            log("Delete the downloaded file before!");
            updateTemp.delete();
        }

        // 只保存一个已下载的版本号
        PrefsUtils.saveDownloadedVersion(currVersion);

        // Creates an empty marker for the new version. An IOException is only printed, so the
        // record is saved even when the file cannot be made.
        updateTemp = new File(context.getExternalCacheDir(), getUpdateApkName(currVersion));
        if (!updateTemp.exists()) {
            try {
                updateTemp.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * mkdirs creates any missing parents and does nothing if the directory already exists; its
     * result is ignored.
     */
    public static void ensureExternalCacheDir(Context context) {
        // In some cases it may return null
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = new File(context.getExternalFilesDir("").getParentFile(), "cache");
        }
        if (dir != null) {
            dir.mkdirs();
        }
    }

    /**
     * The path comes from the recorded version. verify may delete the file and return false when
     * that version equals the running one, and in that case nothing is launched.
     */
    public static void install(Context context, boolean deleteOnExit) {
        File apk = new File(context.getExternalCacheDir(), getAPKName() + ".apk");
        if (verify(apk, PrefsUtils.getDownloadedApkVersion())) {
            install(context, apk, deleteOnExit);
        }
    }

    public static void install(Context context, File file, boolean deleteOnExit) {
        // Stops before any intent is built unless the archive has this app's package name and the
        // same signature set as the installed copy.
        if (!isSignedLikeInstalled(context, file)) {
            log("The downloaded apk does not match the installed package signature!");
            return;
        }
        Logger.d(TAG, "install app!");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the context passed in may not be an Activity, and starting an activity
        // from a non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Up to API 23 a plain file URI is accepted. Newer releases reject file URIs shared with
        // other apps, so a FileProvider content URI is used instead. Its authority, package name
        // plus ".updatefileprovider", must match a provider declared for the app.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".updatefileprovider", file), "application/vnd.android.package-archive");
            // Lets the activity that receives the intent read the content URI without holding
            // storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        context.startActivity(intent);
    }

    private static boolean isSignedLikeInstalled(Context context, File apk) {
        if (apk == null || !apk.exists()) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        // Returns null when the file cannot be parsed as a package, and that case is rejected
        // below.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Compares the signatures as sets, so their order does not matter and duplicates
            // collapse. For example, {A} equals {A}, but {A} does not equal {A, B}.
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 验证已下载的安装包是否需要安装
     */
    public static boolean verify(File target, String findVerName) {
        // Returns false and leaves the file alone if it is missing. Otherwise it installs only
        // when the running version name is non-empty and differs from findVerName; running "1.0"
        // with found "1.1" gives true, while found "1.0" deletes the file and gives false.
        boolean willInstall = false;
        if (!target.exists()) {
            return false;
        }

        String currAPK = CRMApplication.getCurrApkVersionName();

        // This is a plain inequality, not an ordering, so a found version lower than the running
        // one also counts as installable.
        if (!"".equals(currAPK) && !currAPK.equals(findVerName)) { // 如果版本号变化可进行安装
            willInstall = true;
        }

        if (!willInstall) { // 当前版本已经安装成功，删除已下载文件
            log("The current version is newest! Delete the downloaded before!");
            target.delete();
        }

        return willInstall;
    }

    public static void verifyApkDownloaded(Context context) {
        // Equal names mean the recorded update is the one now running, so its leftover files and
        // flags are cleared.
        if (CRMApplication.getCurrApkVersionName().equals(PrefsUtils.getDownloadedApkVersion())) {
            // The old apk not deleted, so you should delete it manually!!

            clearInvalidInfo(context);
        }
    }

    public static void clearInvalidInfo(Context context) {
        // 更新安装完成，清除相关信息
        // 1. delete the apk file in the external cache dir;
        // 2. set the force install to false;
        // 3. set the downloaded version name to empty;
        log("Clear invalid downloaded temp files and relevant information");
        // Files must be deleted before the version is reset, because clearInvalidFiles derives
        // both names from the recorded version.
        clearInvalidFiles(context);
        PrefsUtils.saveForceVersion(false);
        PrefsUtils.saveDownloadedVersion("");
    }

    /**
     * Removes both the bare marker and the ".apk" for the recorded version; either one may be
     * absent.
     */
    public static void clearInvalidFiles(Context context) {
        File temp = new File(context.getExternalCacheDir(), getAPKName());
        File apk = new File(context.getExternalCacheDir(), getAPKName() + ".apk");
        if (temp.exists()) {
            temp.delete();
        }
        if (apk.exists()) {
            apk.delete();
        }
    }

    /**
     * Adds "&" if the URL already has a query and "?" otherwise. For example, "base" with channel
     * "c" and version code 42 becomes "base?package=<package>&version=42&channel=c".
     */
    public static String toCheckUrl(Context context, String url, String channel) {
        return url +
                (url.indexOf("?") >= 0 ? "&" : "?") +
                "package=" +
                context.getPackageName() +
                "&version=" +
                getVersionCode(context) +
                "&channel=" +
                channel;
    }

    public static long getVersionCode(Context context) {
        try {
            // Returns 0 when the package manager cannot find this app's own package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
    }

    /**
     * True only when the active network is connected and its type is Wi-Fi; a missing service or
     * no active network gives false.
     */
    public static boolean checkWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        } else {
            NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
    }

    /**
     * Like checkWifi but accepts any connected active network type.
     */
    public static boolean checkNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        } else {
            NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
    }

    public static boolean isDebuggable(Context ctx) {
        boolean debuggable = false;

        try {
            // Tests the FLAG_DEBUGGABLE bit of the application flags; any exception is swallowed
            // and leaves the result false.
            debuggable = (0 != (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
        }
        return debuggable;
    }

    /**
     * Reads in 4096-byte chunks until read returns -1. The input is closed in finally even if
     * reading fails. Closing a ByteArrayOutputStream has no effect, which is why toString still
     * works after it. The bytes are decoded as UTF-8.
     */
    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            while (-1 != (count = in.read(buffer))) {
                bout.write(buffer, 0, count);
            }
            bout.flush();
        } finally {
            close(in);
            close(bout);
        }
        return bout.toString("UTF-8");
    }

    /**
     * Accepts null. A failure while closing is printed and not rethrown, so callers in finally
     * blocks are not interrupted.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
