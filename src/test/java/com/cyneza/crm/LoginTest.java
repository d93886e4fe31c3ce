/*
 * Robolectric tests of the login and campus screens against the mock backend. A login posts a form
 * to the token path, then loads campuses from the department path. The number of campuses decides
 * whether home opens with a school already set or the user must choose one. Tests answer those
 * paths with route and campuses, wait on background callbacks with await, and check the started
 * intent, the saved prefs and the toasts. The last two tests cover SelectCampusActivity: once from
 * the list cached at login, and once as a switch that reloads the list from the server.
 */
package com.cyneza.crm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyneza.crm.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {
    /**
     * A second campus, school 102, for the cases where there is a choice.
     */
    private static final String CAMPUS2 = "{\"id\":12,\"schoolId\":102,\"schoolName\":\"Hillside\",\"name\":\"East\"}";

    /**
     * Fills both fields and taps login; the answer arrives later on OkHttp's thread.
     */
    private LoginActivity login(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, account, password);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    private static void type(Activity activity, String account, String password) {
        ((EditText) activity.findViewById(R.id.account)).setText(account);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
    }

    private void campuses(String records) {
        // records is spliced into the array as given, so an empty string gives an account with no
        // campus.
        route(GPRO + "department", "{\"code\":0,\"data\":{\"records\":[" + records + "]}}");
    }

    /** The login callback starts the next screen and then finishes, both on OkHttp's thread. */
    private static Intent awaitStarted(final Activity activity) throws Exception {
        // Waiting for the finish is enough, because the callback starts the next screen before it
        // finishes.
        await(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loginAfterAWrongPasswordEntersHomeWithTheOnlyCampus() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView button = login.findViewById(R.id.login_btn);
        type(login, "bob", "");
        // The button is enabled only when both account and password are filled.
        assertFalse(button.isEnabled());
        type(login, "", "secret");
        assertFalse(button.isEnabled());

        route("/auth/oauth/token", "{\"error\":\"invalid_grant\"}");
        type(login, "bob", "wrong");
        assertTrue(button.isEnabled());
        button.performClick();
        // An invalid_grant answer from the token path shows the wrong-password toast and stores no
        // login.
        awaitToast(login.getString(R.string.tip_psw_error));
        RecordedRequest token = take("/auth/oauth/token");
        assertEquals("POST", token.getMethod());
        assertEquals("Basic <CLIENT_CREDENTIALS>", token.getHeader("Authorization"));
        String form = token.getBody().readUtf8();
        for (String field : new String[]{"username=bob", "password=wrong", "scope=server", "grant_type=password"}) {
            // Wrapping the form in & makes each field match whole, so "password=wrong" can't match
            // as the start of password=wrongx.
            assertTrue(form, ("&" + form + "&").contains("&" + field + "&"));
        }
        assertFalse(PrefsUtils.hasLogin());

        route("/auth/oauth/token", "{\"access_token\":\"tok9\",\"token_type\":\"bearer\"}");
        campuses(CAMPUS);
        type(login, "bob", "secret");
        button.performClick();
        Intent next = awaitStarted(login);
        // HomeActivity is started through an action string rather than a component class.
        assertEquals("com.cyneza.crm.HomeActivity", next.getAction());
        // take passes over other paths, and the first token request was already taken, so this one
        // is the second login's.
        assertTrue(take("/auth/oauth/token").getBody().readUtf8().contains("password=secret"));
        assertEquals("bearer tok9", take(GPRO + "department").getHeader("Authorization"));
        assertEquals("bearer tok9", PrefsUtils.getLoginBearer());
        assertEquals("bob", PrefsUtils.getLoginName(login));
        // With a single campus, its school 101 is chosen without asking.
        assertEquals(101, PrefsUtils.getSchoolID());
    }

    @Test
    public void loginWithSeveralCampusesLeavesTheChoiceToTheUser() throws Exception {
        campuses(CAMPUS + "," + CAMPUS2);
        route("/auth/oauth/token", "{\"access_token\":\"tok9\"}");
        LoginActivity login = login("carol", "secret");
        Intent next = awaitStarted(login);
        // -1 means no school is chosen yet, while the full list is still saved for the choice.
        assertEquals(-1, PrefsUtils.getSchoolID());
        assertTrue(PrefsUtils.getSchoolList().contains("Hillside"));

        // Started with the intent the login produced, the home screen sends the user on to campus
        // selection.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertEquals(SelectCampusActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginFailsWhenServerIsDownOrAccountHasNoCampus() throws Exception {
        route("/auth/oauth/token", "{\"access_token\":\"tok9\"}");
        campuses("");
        LoginActivity login = login("dave", "secret");
        // An empty campus list fails the login: no token is kept and no screen opens.
        awaitToast(login.getString(R.string.tip_campus_null));
        assertFalse(PrefsUtils.hasLogin());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the next login can't connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("crm.server", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        final View account = login("dave", "secret").findViewById(R.id.account);
        // The form is disabled while the request runs and enabled again once it fails, by which
        // time the connect-error toast has been shown.
        assertFalse(account.isEnabled());
        await(account::isEnabled);
        assertEquals(login.getString(R.string.tip_connected_error), ShadowToast.getTextOfLatestToast());
        assertFalse(PrefsUtils.hasLogin());
    }

    @Test
    public void chooseCampusFromCacheOpensHome() {
        // A login state whose cached list holds only CAMPUS, with no school chosen yet.
        loggedIn(null, null);
        SelectCampusActivity select = Robolectric.buildActivity(SelectCampusActivity.class).setup().get();
        assertEquals(select.getString(R.string.select_campus_bar),
                ((TextView) select.findViewById(R.id.toolbar_title)).getText().toString());
        ListView list = select.findViewById(R.id.campus_list);
        assertEquals(1, list.getAdapter().getCount());
        // Tapping the only row sets school 101, opens home and finishes this screen.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(101, PrefsUtils.getSchoolID());
        assertEquals("com.cyneza.crm.HomeActivity", shadowOf(select).getNextStartedActivity().getAction());
        assertTrue(select.isFinishing());
    }

    @Test
    public void switchCampusLoadsListFromServerAndJustFinishes() throws Exception {
        loggedIn(CAMPUS, null);
        // With no cached list, the screen must fetch one using the stored token.
        PrefsUtils.saveSchoolList(null);
        campuses(CAMPUS + "," + CAMPUS2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectCampusActivity.class)
                .putExtra("switch", true);
        SelectCampusActivity select = Robolectric.buildActivity(SelectCampusActivity.class, intent).setup().get();
        final ListView list = select.findViewById(R.id.campus_list);
        // The list arrives asynchronously, so the test waits until the adapter holds both
        // campuses.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("bearer token1", take(GPRO + "department").getHeader("Authorization"));
        View selected = list.getAdapter().getView(0, null, list);
        // Row 0 is CAMPUS, the current school, so it shows as selected.
        assertTrue(selected.findViewById(R.id.select_state).isSelected());
        // a row recycled for the other campus no longer shows as selected
        View row = list.getAdapter().getView(1, selected, list);
        assertFalse(row.findViewById(R.id.select_state).isSelected());
        assertEquals("East", ((TextView) row.findViewById(R.id.campus)).getText().toString());
        row.performClick();
        // Picking East stores school 102 and keeps the fetched list in prefs.
        assertEquals(102, PrefsUtils.getSchoolID());
        assertTrue(PrefsUtils.getSchoolList().contains("Hillside"));
        // With the switch extra, a choice only finishes the screen; no home screen is started.
        assertNull(shadowOf(select).getNextStartedActivity());
        assertTrue(select.isFinishing());
    }
}
