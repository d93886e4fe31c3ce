/*
 * Checks a fresh start. The application has built its HTTP client, read version name 1.0.0 and
 * logged the registration of the action module and the two components. The launcher intent then
 * finishes HomeActivity and starts LoginActivity, whose login button begins disabled because
 * nothing has been entered. The logged helper needs an exact match on the whole log message,
 * unlike the prefix search used in WeexTest.
 */
package com.cyneza.crm;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void launcherOnFreshInstallOpensLogin() {
        assertNotNull(CRMApplication.getOkHttpClient());
        assertEquals("1.0.0", CRMApplication.getCurrApkVersionName());
        assertTrue(logged("registered GRFWXModule -> com.cyneza.crm.weex.WXActionModule"));
        assertTrue(logged("registered WXSignInView -> com.cyneza.crm.weex.WXSignInView"));
        assertTrue(logged("registered WXAlternativeView -> com.cyneza.crm.weex.WXAlternativeView"));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.cyneza.crm");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        // With no login stored, the home screen finishes at once and starts the login screen.
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        TextView button = login.findViewById(R.id.login_btn);
        assertFalse(button.isEnabled());
    }

    static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
