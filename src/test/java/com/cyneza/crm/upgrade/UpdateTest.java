/*
 * Checks the app-update flow against a routed apkupdate.json. UpdateInfo.parse reads version,
 * force and url from either a bare object or one under data. HomeActivity shows its prompt on
 * start, and UpdateUtil names, keeps, verifies and cleans downloaded apk files by version in the
 * external cache dir. The forced test runs end to end with a body that is not an apk and checks,
 * through the log, that it is refused without any install activity. The other tests call the parse
 * and file helpers directly.
 */
package com.cyneza.crm.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.cyneza.crm.AppTest;
import com.cyneza.crm.HomeActivity;
import com.cyneza.crm.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTest {
    private static final String APK_JSON = "/app/weex/v2/apkupdate.json";

    /**
     * Searches the logs of every tag for an exact message.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits for a dialog other than before to become the latest one; null accepts any dialog.
     */
    private static AlertDialog awaitPrompt(final Dialog before) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static File cache(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
    }

    @Test
    public void forcedUpdatePromptDownloadsApkAndRefusesUnsignedFile() throws Exception {
        loggedIn(CAMPUS, USER);
        // Here the fields come without a data wrapper, while the later response is wrapped.
        route(APK_JSON, "{\"version\":\"2.0.0\",\"force\":1}");
        route("/app/weex/v2/CrmApp.apk", "not an apk");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AlertDialog prompt = awaitPrompt(null);
        assertTrue(PrefsUtils.isForceVersion());
        // A forced prompt cannot be cancelled and has no negative button.
        assertFalse(shadowOf(prompt).isCancelable());
        assertEquals(View.GONE, prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the click so the download starts.
        shadowOf(Looper.getMainLooper()).idle();
        take("/app/weex/v2/CrmApp.apk");
        await(() -> logged("The downloaded apk does not match the installed package signature!"));
        // The refused file stays on disk with the served bytes, next to its version marker file
        // without the .apk suffix.
        assertEquals("not an apk", new String(Files.readAllBytes(cache(UpdateUtil.getUpdateApkName("2.0.0") + ".apk").toPath()), "UTF-8"));
        assertTrue(cache(UpdateUtil.getUpdateApkName("2.0.0")).exists());
        // No install activity is started for the refused file.
        assertNull(shadowOf(home).getNextStartedActivity());

        // A forced version is asked for again on the next start, even within the hour.
        route(APK_JSON, "{\"data\":{\"version\":\"2.0.1\",\"force\":0}}");
        // A second activity start must ask again.
        Robolectric.buildActivity(HomeActivity.class).setup();
        prompt = awaitPrompt(prompt);
        // With force 0 the prompt gets its negative button back and the stored force flag is
        // cleared.
        assertEquals(View.VISIBLE, prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(PrefsUtils.isForceVersion());
    }

    @Test
    public void parseComparesVersionsAndSavesForceFlag() throws Exception {
        UpdateInfo info = UpdateInfo.parse("{\"data\":{\"version\":\"2.0.0\",\"force\":1}}");
        assertEquals("2.0.0", info.versionName);
        assertTrue(info.hasUpdate);
        assertTrue(info.force);
        // Parsing a forced response also stores the force flag.
        assertTrue(PrefsUtils.isForceVersion());
        assertTrue(info.url.endsWith("/app/weex/v2/CrmApp.apk"));

        // Version 1.0.0 reports no update, while 0.9.0 and 2.0.0 report one. An empty or missing
        // version reports none.
        info = UpdateInfo.parse("{\"version\":\"1.0.0\",\"force\":0}");
        assertFalse(info.hasUpdate);
        assertFalse(PrefsUtils.isForceVersion());
        assertTrue(UpdateInfo.parse("{\"version\":\"0.9.0\"}").hasUpdate);
        assertFalse(UpdateInfo.parse("{\"version\":\"\"}").hasUpdate);
        assertFalse(UpdateInfo.parse("{}").hasUpdate);
    }

    @Test
    public void setUpdateKeepsFilesOfOneVersionOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UpdateUtil.ensureExternalCacheDir(context);
        // setUpdate creates a marker file named giraffe_crm_ plus the version.
        UpdateUtil.setUpdate(context, "2.0.0");
        assertTrue(cache("giraffe_crm_2.0.0").exists());
        assertTrue(cache("giraffe_crm_2.0.0.apk").createNewFile());

        // Repeating the same version, or passing an empty one, keeps the downloaded apk and the
        // saved version.
        UpdateUtil.setUpdate(context, "2.0.0");
        UpdateUtil.setUpdate(context, "");
        assertTrue(cache("giraffe_crm_2.0.0.apk").exists());
        assertEquals("2.0.0", PrefsUtils.getDownloadedApkVersion());

        // A different version deletes the old apk and its marker, then creates the new marker.
        UpdateUtil.setUpdate(context, "2.1.0");
        assertFalse(cache("giraffe_crm_2.0.0.apk").exists());
        assertFalse(cache("giraffe_crm_2.0.0").exists());
        assertTrue(cache("giraffe_crm_2.1.0").exists());
        assertEquals("giraffe_crm_2.1.0", UpdateUtil.getAPKName());
    }

    @Test
    public void verifyAndCleanDropDownloadsNotToInstall() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UpdateUtil.ensureExternalCacheDir(context);
        File apk = cache("giraffe_crm_2.0.0.apk");
        // verify is false for a missing file and true for an existing one of the same version.
        assertFalse(UpdateUtil.verify(apk, "2.0.0"));
        assertTrue(apk.createNewFile());
        assertTrue(UpdateUtil.verify(apk, "2.0.0"));
        assertTrue(apk.exists());
        // A version mismatch fails and also deletes the file.
        assertFalse(UpdateUtil.verify(apk, "1.0.0"));
        assertFalse(apk.exists());

        assertTrue(apk.createNewFile());
        PrefsUtils.saveDownloadedVersion("2.0.0");
        // clean deletes the apk of the saved downloaded version and clears that saved version.
        UpdateUtil.clean(context);
        assertFalse(apk.exists());
        assertEquals("", PrefsUtils.getDownloadedApkVersion());
    }
}
