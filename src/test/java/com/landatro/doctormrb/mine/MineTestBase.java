/*
 * Shared steps for the mine-screen tests: putting the login preferences in place before a screen
 * starts, and passing a finished screen's result back to its caller. loggedIn must run before
 * start, because screens read these preferences when they open.
 */
package com.landatro.doctormrb.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the mine tests. */
public abstract class MineTestBase extends AppTestBase {

    /** The prefs login leaves for a doctor, with no local avatar. */
    static void loggedIn(String uid, String mobile, String realName, String openStatus) {
        // Writes the same four preference keys that a login would. An empty realName stands for a
        // doctor with no name yet, which the screens then show differently.
        Context c = RuntimeEnvironment.getApplication();
        PreferenceUtils.put(c, AppConstants.UID_KEY, uid);
        PreferenceUtils.put(c, AppConstants.MOBILE_KEY, mobile);
        PreferenceUtils.put(c, AppConstants.REAL_NAME_KEY, realName);
        PreferenceUtils.put(c, AppConstants.OPEN_STATUS_KEY, openStatus);
    }

    /** Hands a finished screen's result back to the one that started it. */
    static void returnTo(Activity caller, Intent started, Activity finished) {
        // Fails if the screen did not finish, so a save or back step that left the editor open is
        // caught here.
        assertTrue(finished.isFinishing());
        // The result code and intent are taken from the finished screen's shadow, so whatever it
        // set through setResult reaches the caller's onActivityResult.
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
