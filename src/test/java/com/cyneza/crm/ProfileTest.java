/*
 * Drives the profile editor, feedback, settings and password screens under Robolectric against the
 * mock server, and checks the toasts, requests and next screens that each user action produces.
 * Every test first calls loggedIn with the campus and, in all tests but one, the cached user. It
 * then builds the activity, so that creating it reads that state. Each response is routed before
 * the action that sends the request, and the request is then pulled with take to check its method
 * and body. The static helpers locate a field as a row id plus an inner child id.
 */
package com.cyneza.crm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyneza.crm.upgrade.UpdateUtil;
import com.cyneza.crm.utils.PrefsUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /**
     * Finds the row view first and then the child inside it, for example R.id.info inside
     * R.id.name_input. The cast throws ClassCastException if that child is not a TextView.
     */
    private static String text(Activity activity, int entity, int child) {
        return ((TextView) activity.findViewById(entity).findViewById(child)).getText().toString();
    }

    /**
     * Always targets the row's R.id.info child, which must be an EditText. setText fires any text
     * watchers just as typing would, so the screen sees the field as changed.
     */
    private static void type(Activity activity, int entity, String text) {
        ((EditText) activity.findViewById(entity).findViewById(R.id.info)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // performClick runs the view's click listener at once on the test thread.
        activity.findViewById(id).performClick();
    }

    /**
     * Both sides are parsed by Gson and compared as JSON trees, so key order and whitespace in the
     * body do not matter. readUtf8 drains the recorded body buffer, so the same request cannot be
     * checked twice.
     */
    private static void assertJson(String expected, RecordedRequest request) {
        assertEquals(JsonParser.parseString(expected), JsonParser.parseString(request.getBody().readUtf8()));
    }

    private static boolean logged(String message) {
        // Needs an exact match on the whole message, whatever the entry's tag or level.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void editProfileSendsAllFieldsOnceSomethingChanged() throws Exception {
        loggedIn(CAMPUS, USER);
        // With the user cached, the form is filled during setup, so the fields can be read without
        // waiting.
        EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class).setup().get();
        assertEquals("Alice Wang", text(edit, R.id.name_input, R.id.info));
        assertEquals("Ali", text(edit, R.id.nikname_input, R.id.info));
        assertEquals("6222", text(edit, R.id.bank_input, R.id.info));
        // Confirming an untouched form has to stop at the no-change toast. No response is routed
        // for datum yet.
        click(edit, R.id.confirm_btn);
        awaitToast(edit.getString(R.string.tip_no_change));

        // Routed before the edit, so that the PUT sent by the second confirm gets code 0, which
        // the screen reports as success.
        route(GPRO + "datum", "{\"code\":0}");
        type(edit, R.id.nikname_input, "Lily");
        type(edit, R.id.qq_input, "2002");
        click(edit, R.id.confirm_btn);
        awaitToast(edit.getString(R.string.tip_modify_sucess));
        RecordedRequest put = take(GPRO + "datum");
        assertEquals("PUT", put.getMethod());
        // All eight fields are sent, not only the two that changed. id, truename, idCard, sex,
        // bankCard and email keep their cached values, while nickname and qq carry the typed Lily
        // and 2002.
        assertJson("{\"id\":\"501\",\"truename\":\"Alice Wang\",\"nickname\":\"Lily\",\"idCard\":\"1101\",\"sex\":\"1\","
                + "\"bankCard\":\"6222\",\"email\":\"a@example.com\",\"qq\":\"2002\"}", put);
        // A successful save sends MYINFO_UPDATE_ACTION as the first broadcast the application
        // records, and then finishes the editor.
        assertEquals(HomeActivity.MYINFO_UPDATE_ACTION,
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void editProfileWithoutCachedUserLoadsItAndReportsRefusal() throws Exception {
        // With no cached user, opening the form has to fetch the profile from datum/detail.
        loggedIn(CAMPUS, null);
        // a refused load leaves nothing to show or send
        route(GPRO + "datum/detail", "{\"code\":500,\"msg\":\"refused\"}");
        EditInfoActivity refused = Robolectric.buildActivity(EditInfoActivity.class).setup().get();
        // The detail request is taken, awaitCalls runs and the main looper is idled, so the
        // refusal is handled before the confirm click rather than racing it.
        take(GPRO + "datum/detail");
        awaitCalls();
        shadowOf(refused.getMainLooper()).idle();
        click(refused, R.id.confirm_btn);
        // After a refused load the email field is still empty even after confirm, so there was
        // nothing to fill or send.
        assertEquals("", text(refused, R.id.email_input, R.id.info));

        // The second editor gets USER as data from detail with code 0, but its save is refused
        // with code 500.
        route(GPRO + "datum/detail", "{\"code\":0,\"data\":" + USER + "}");
        route(GPRO + "datum", "{\"code\":500,\"msg\":\"refused\"}");
        final EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class).setup().get();
        // Here the fields fill in only when the detail reply arrives, so the test waits on the
        // email text instead of reading it once.
        await(() -> "a@example.com".equals(text(edit, R.id.email_input, R.id.info)));
        type(edit, R.id.email_input, "b@example.com");
        click(edit, R.id.confirm_btn);
        // A refused save shows the generic operation-error toast. The request still carried the
        // edited email, and the screen stays open.
        awaitToast(edit.getString(R.string.tip_oper_error));
        assertTrue(take(GPRO + "datum").getBody().readUtf8().contains("b@example.com"));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void feedbackWithPickedTypeIsSubmitted() throws Exception {
        loggedIn(CAMPUS, USER);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Submitting before a type is picked stops at the select-type toast.
        click(feedback, R.id.submit);
        awaitToast(feedback.getString(R.string.tip_select_fbtype));

        // The options screen loads its rows from base, so this route must exist before that screen
        // is built.
        route(GPRO + "base", "{\"code\":0,\"data\":{\"records\":[{\"id\":7,\"name\":\"Bug\"},{\"id\":9,\"name\":\"Idea\"}]}}");
        // Tapping the type row starts OptionsActivity for a result with optfrag_param 1. The test
        // builds that activity from the same intent, so it gets the same extras.
        feedback.findViewById(R.id.fb_type).findViewById(R.id.info).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(1, pick.intent.getIntExtra("optfrag_param", -1));
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, pick.intent).setup().get();
        final ViewGroup rows = options.findViewById(R.id.root_layout);
        // Two records give three children. The records sit at indexes 1 and 2 in server order, so
        // Bug is at 1 and a click on index 2 picks Idea with id 9.
        await(() -> rows.getChildCount() == 3);
        assertEquals("50", take(GPRO + "base").getRequestUrl().queryParameter("type"));
        assertEquals("Bug", ((TextView) rows.getChildAt(1).findViewById(R.id.option_title)).getText().toString());
        rows.getChildAt(2).performClick();
        assertTrue(options.isFinishing());
        Intent result = shadowOf(options).getResultIntent();
        assertEquals(9, result.getIntExtra(OptionsActivity.OPT_RESULT, -1));

        // receiveResult delivers the options result to the feedback screen together with the
        // original request intent, and the type row's title then shows Idea.
        shadowOf(feedback).receiveResult(pick.intent, shadowOf(options).getResultCode(), result);
        assertEquals("Idea", text(feedback, R.id.fb_type, R.id.title));
        click(feedback, R.id.submit);
        // With a type picked but no text entered, submit stops at the input-info toast.
        awaitToast(feedback.getString(R.string.tip_input_fbinfo));

        route(GPRO + "feedback", "{\"code\":0}");
        ((EditText) feedback.findViewById(R.id.fb_input)).setText("Calendar is slow");
        // Entering text enables the submit button.
        assertTrue(feedback.findViewById(R.id.submit).isEnabled());
        click(feedback, R.id.submit);
        awaitToast(feedback.getString(R.string.tip_submit_sucess));
        RecordedRequest post = take(GPRO + "feedback");
        assertEquals("POST", post.getMethod());
        // The POST carries schoolId 101 for the logged-in campus, the picked option id as the
        // string "9", and the typed content.
        assertJson("{\"schoolId\":\"101\",\"type\":\"9\",\"content\":\"Calendar is slow\"}", post);
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void settingsShowVersionDownloadUpdateAndLogOut() throws Exception {
        loggedIn(CAMPUS, USER);
        // The server reports version 2.0.0 against the installed 1.0.0, so the settings screen
        // shows the version tip. The apk route serves bytes that are not an apk.
        route("/app/weex/v2/apkupdate.json", "{\"version\":\"2.0.0\",\"force\":0}");
        route("/app/weex/v2/CrmApp.apk", "not an apk");
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("1.0.0", ((TextView) settings.findViewById(R.id.version_value)).getText().toString());
        await(() -> settings.findViewById(R.id.version_tip).getVisibility() == View.VISIBLE);

        // The version row starts the download. The signature check rejects the file, so no install
        // screen starts, but the file is kept in the external cache dir under the name UpdateUtil
        // derives from the version.
        click(settings, R.id.version_info);
        take("/app/weex/v2/CrmApp.apk");
        await(() -> logged("The downloaded apk does not match the installed package signature!"));
        File apk = new File(settings.getExternalCacheDir(), UpdateUtil.getUpdateApkName("2.0.0") + ".apk");
        assertEquals("not an apk", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        assertNull(shadowOf(settings).getNextStartedActivity());

        // The password row opens VeriModeActivity. Logout clears the login and then opens
        // LoginActivity.
        settings.findViewById(R.id.mod_psw).findViewById(R.id.info).performClick();
        assertEquals(VeriModeActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, R.id.logout);
        assertFalse(PrefsUtils.hasLogin());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsWithSameVersionNeedNoUpdate() throws Exception {
        loggedIn(CAMPUS, USER);
        // The reported version equals the installed 1.0.0.
        route("/app/weex/v2/apkupdate.json", "{\"version\":\"1.0.0\"}");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        take("/app/weex/v2/apkupdate.json");
        // The test waits until mAgent is set, and only then checks that the tip stayed hidden and
        // that the version row answers with the no-update toast.
        await(() -> settings.mAgent != null);
        assertEquals(View.GONE, settings.findViewById(R.id.version_tip).getVisibility());
        click(settings, R.id.version_info);
        awaitToast(settings.getString(R.string.tip_no_need_update));
    }

    @Test
    public void changePasswordChecksInputThenSaves() throws Exception {
        loggedIn(CAMPUS, USER);
        VeriModeActivity veri = Robolectric.buildActivity(VeriModeActivity.class).setup().get();
        EditText old = veri.findViewById(R.id.old_input);
        EditText fresh = veri.findViewById(R.id.new_input);
        View confirm = veri.findViewById(R.id.confirm_btn);
        // With only the new password filled in, confirm is disabled. performClick still runs its
        // listener, which answers with the input-password toast.
        fresh.setText("newpass1");
        assertFalse(confirm.isEnabled());
        confirm.performClick();
        awaitToast(veri.getString(R.string.tip_input_psw));

        old.setText("oldpass1");
        assertTrue(confirm.isEnabled());
        // Lengths 5 and 17 are both rejected with the format toast, so the accepted lengths lie
        // between them; the 8-character newpass1 passes.
        for (String bad : new String[]{"12345", "12345678901234567"}) {
            fresh.setText(bad);
            confirm.performClick();
            awaitToast(veri.getString(R.string.tip_input_psw_error));
        }
        // A new password equal to the old one is refused before any request is sent.
        fresh.setText("oldpass1");
        confirm.performClick();
        awaitToast(veri.getString(R.string.tip_new_psw_error));

        // A non-zero code gives the modify-failed toast and keeps the screen open. The PUT still
        // carried login, oldPassword and password.
        route(GPRO + "employee/password", "{\"code\":1,\"msg\":\"old password is wrong\"}");
        fresh.setText("newpass1");
        confirm.performClick();
        awaitToast(veri.getString(R.string.tip_psw_modify_fail));
        RecordedRequest put = take(GPRO + "employee/password");
        assertEquals("PUT", put.getMethod());
        JsonObject body = JsonParser.parseString(put.getBody().readUtf8()).getAsJsonObject();
        assertTrue(body.has("login"));
        assertEquals("oldpass1", body.get("oldPassword").getAsString());
        assertEquals("newpass1", body.get("password").getAsString());
        assertFalse(veri.isFinishing());

        // After re-routing to code 0, the same inputs succeed and the screen finishes.
        route(GPRO + "employee/password", "{\"code\":0}");
        confirm.performClick();
        awaitToast(veri.getString(R.string.tip_psw_modify_sucess));
        assertTrue(veri.isFinishing());
    }

    @Test
    public void changeModeTogglesPhoneLayout() {
        loggedIn(CAMPUS, USER);
        VeriModeActivity veri = Robolectric.buildActivity(VeriModeActivity.class).setup().get();
        TextView mode = veri.findViewById(R.id.change_mode_btn);
        // Each click swaps between the phone layout and the old-password layout. The button then
        // shows the mode the next click switches to, for example myinfo_psw_mode while the phone
        // layout is visible.
        mode.performClick();
        assertEquals(View.VISIBLE, veri.findViewById(R.id.tel_mode).getVisibility());
        assertEquals(View.GONE, veri.findViewById(R.id.old_input).getVisibility());
        assertEquals(veri.getString(R.string.myinfo_psw_mode), mode.getText().toString());
        mode.performClick();
        assertEquals(View.GONE, veri.findViewById(R.id.tel_mode).getVisibility());
        assertEquals(veri.getString(R.string.myinfo_tel_mode), mode.getText().toString());
    }
}
