/*
 * Robolectric tests of the home screen against the mock backend. Each test starts HomeActivity
 * from a logged-in state built by loggedIn. The tests then drive the bottom menu, the my-info
 * page, the user-detail request and the login-age check on resume. Each test answers the detail
 * path with route and waits for network callbacks with await, which also runs the main looper.
 */
package com.cyneza.crm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.cyneza.crm.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {
    /**
     * Starting the home screen without a cached user requests this path.
     */
    static final String DETAIL = GPRO + "datum/detail";

    @Test
    public void bottomMenuSwitchesPageSelectionAndTitle() {
        HomeActivity home = start(USER);
        tab(home, R.id.menu_home, 0, "Riverside");
        tab(home, R.id.menu_work, 1, home.getString(R.string.work_bar_title));
        tab(home, R.id.menu_info, 2, home.getString(R.string.info_bar_title));
        // Tapping the already selected button again must leave the page, the selection and the
        // title unchanged.
        tab(home, R.id.menu_info, 2, home.getString(R.string.info_bar_title));
        tab(home, R.id.menu_home, 0, "Riverside");
    }

    @Test
    public void myInfoShowsCachedNameAndOpensItsScreens() {
        HomeActivity home = start(USER);
        home.findViewById(R.id.menu_info).performClick();
        assertEquals("Alice Wang", text(home, R.id.name));
        // The cached user is changed, then the tab is left and reopened, to show that the name is
        // read again from prefs rather than kept from the first display.
        PrefsUtils.saveCurrentUser("{\"id\":502,\"truename\":\"Bob Li\"}");
        home.findViewById(R.id.menu_home).performClick();
        home.findViewById(R.id.menu_info).performClick();
        assertEquals("Bob Li", text(home, R.id.name));

        home.findViewById(R.id.my_edit).performClick();
        started(home, EditInfoActivity.class);
        home.findViewById(R.id.fb_entity).findViewById(R.id.title).performClick();
        started(home, FeedbackActivity.class);
        home.findViewById(R.id.settings).findViewById(R.id.title).performClick();
        started(home, SettingsActivity.class);
    }

    @Test
    public void startWithoutCachedUserFetchesItAgainOnUpdateBroadcast() throws Exception {
        // A code of 500 counts as failure even though data holds a user, so nothing is saved.
        route(DETAIL, "{\"code\":500,\"data\":" + USER + "}");
        HomeActivity home = start(null);
        RecordedRequest request = take(DETAIL);
        assertEquals("GET", request.getMethod());
        // The token from loggedIn and schoolId 101 from CAMPUS are sent as headers.
        assertEquals("bearer token1", request.getHeader("Authorization"));
        assertEquals("101", request.getHeader("schoolId"));
        await(() -> StartTest.logged("init user data failed!!"));
        assertNull(PrefsUtils.getCurrentUser());

        route(DETAIL, "{\"code\":0,\"data\":" + USER + "}");
        // The broadcast makes HomeActivity ask again, and this time the answer has code 0.
        home.sendBroadcast(new Intent(HomeActivity.MYINFO_UPDATE_ACTION));
        await(() -> PrefsUtils.getCurrentUser() != null);
        assertEquals("Alice Wang", PrefsUtils.getCurrentUserName());
    }

    @Test
    public void code401AsksToLogInAgainAndLogsOut() throws Exception {
        // The 401 sits in the JSON body of an HTTP 200 answer, and that alone brings up the
        // login-timeout dialog.
        route(DETAIL, "{\"code\":401}");
        HomeActivity home = start(null);
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.logout_title), text(dialog, R.id.alertTitle));
        assertEquals(home.getString(R.string.tip_login_timeout), text(dialog, android.R.id.message));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the click's work, the logout and the start of the login screen,
        // is done before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PrefsUtils.hasLogin());
        started(home, LoginActivity.class);
    }

    @Test
    public void resumeAfterAWeekSendsToLogin() {
        loggedIn(CAMPUS, USER);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // A login 6 days old still passes on resume and one 8 days old does not, so the limit lies
        // between them.
        loginDaysAgo(6);
        controller.pause().resume();
        assertFalse(controller.get().isFinishing());

        loginDaysAgo(8);
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        started(controller.get(), LoginActivity.class);
    }

    private static HomeActivity start(String user) {
        loggedIn(CAMPUS, user);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static void loginDaysAgo(int days) {
        // Backdates the first-login time. For 8 days: 8*24*3600 = 691200 in int, times 1000L gives
        // 691200000 ms as a long, which is subtracted from now.
        CRMApplication.getDSharedPreferences().edit()
                .putLong(PrefsUtils.FIRST_LOGIN_TIME, System.currentTimeMillis() - days * 24 * 3600 * 1000L).commit();
    }

    /** Taps a bottom menu button: page shown, only that button selected, toolbar title. */
    private static void tab(HomeActivity home, int button, int page, String title) {
        home.findViewById(button).performClick();
        assertEquals(page, home.mViewPager.getCurrentItem());
        int[] buttons = {R.id.menu_home, R.id.menu_work, R.id.menu_info};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(i == page, home.findViewById(buttons[i]).isSelected());
        }
        assertEquals(title, text(home, R.id.toolbar_title));
    }

    private static void started(Activity activity, Class<?> screen) {
        // getNextStartedActivity takes intents in the order they were started, so each call checks
        // the next screen.
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
