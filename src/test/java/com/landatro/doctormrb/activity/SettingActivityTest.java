/*
 * Tests signing out from settings and closing the app from MainActivity, reusing signIn, login and
 * pref from LoginActivityTest and tap from RegistActivityTest. The logout test follows the path
 * mine tab, settings, confirm dialog, login, and checks the preferences and the static
 * MainApplication.loggedIn flag at each stage. The exit test installs a SecurityManager whose
 * checkExit throws, so System.exit surfaces as an exception instead of stopping the test run. The
 * previous manager is restored in finally.
 */
package com.landatro.doctormrb.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.MainApplication;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.mine.SettingActivity;
import com.landatro.doctormrb.utils.AppConstants;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

import static com.landatro.doctormrb.activity.LoginActivityTest.login;
import static com.landatro.doctormrb.activity.LoginActivityTest.pref;
import static com.landatro.doctormrb.activity.LoginActivityTest.signIn;
import static com.landatro.doctormrb.activity.RegistActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SettingActivityTest extends AppTestBase {

    /** 退出登录 from the mine tab's settings clears the saved password, marks the app signed out and returns to login. */
    @Test
    public void logoutReturnsToLogin() {
        MainActivity main = signIn("13800138000", "123456");
        assertTrue(MainApplication.loggedIn);
        main.findViewById(R.id.tab3_layout).performClick();
        // The settings row exists only once the mine tab's fragment is attached, so the test waits
        // before tapping it.
        waitFor(() -> main.findViewById(R.id.rel_setting) != null);
        tap(main.findViewById(R.id.rel_setting));
        Intent next = nextStarted(main);
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        SettingActivity setting = start(SettingActivity.class, next);
        tap(setting.findViewById(R.id.exit_login));
        // The positive button of the confirmation dialog carries out the logout.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.positive));
        assertEquals("", pref(AppConstants.PASSWORD_KEY));
        assertFalse(MainApplication.loggedIn);
        assertTrue(setting.isFinishing());
        // The main screen finishes too, so logout closes the signed-in stack and not just
        // settings.
        assertTrue(main.isFinishing());
        next = nextStarted(setting);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = start(LoginActivity.class, next);
        // The user name is kept for the next sign-in, while the password field starts blank,
        // matching the cleared preference.
        assertEquals("13800138000", ((TextView) login.findViewById(R.id.user_name)).getText().toString());
        assertEquals("", ((TextView) login.findViewById(R.id.password)).getText().toString());

        // another doctor without an open hospital signs in: the first one's hospital fields are cleared
        login(login, "13900139000", "123456");
        // Waiting for the next screen ensures the login reply has been written to preferences
        // before they are read.
        waitFor(() -> nextStarted(login) != null);
        assertEquals("U2", pref(AppConstants.UID_KEY));
        assertEquals("0", pref(AppConstants.OPEN_STATUS_KEY));
        assertEquals("", pref(AppConstants.DOCTOR_ID_KEY));
        assertEquals("", pref(AppConstants.HOSPITAL_NAME_KEY));
    }

    /** Back once on Main warns, back again closes the app (System.exit, caught here). */
    @Test
    public void backTwiceOnMainClosesApp() {
        MainActivity main = signIn("13800138000", "123456");
        // The same down event is dispatched twice in a row, with no delay between.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        assertEquals(main.getString(R.string.exit_once_more), lastToast());
        assertFalse(main.isFinishing());
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission means only checkExit changes behaviour; otherwise the
            // default checks could refuse ordinary calls that the test and Robolectric make.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The message carries the status so the catch block can assert that the exit code
                // was 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.dispatchKeyEvent(back);
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored even when the assertion fails, so later tests in the same JVM run under the
            // usual manager.
            System.setSecurityManager(before);
        }
        // These hold after the exception has unwound out of the exit call, so finishing and
        // clearing the flag must happen before System.exit is reached.
        assertTrue(main.isFinishing());
        assertFalse(MainApplication.loggedIn);
    }
}
