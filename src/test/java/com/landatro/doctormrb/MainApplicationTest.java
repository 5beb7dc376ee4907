/*
 * Drives push-notification clicks through PushAgent.deliverClick with a hand-built UMessage and
 * checks what the app starts next. The result depends on three inputs: the static
 * MainApplication.loggedIn flag, the after_open mode and the type extra. Type "2" carries an APK
 * URL and ends in UpdateVersionService, either at once or after LoginActivity. Type "3" ends in
 * AllPatientActivity or login. Because loggedIn is static state shared by every test, each click
 * sets it and signOut clears it.
 */
package com.landatro.doctormrb;

import android.app.Application;
import android.content.Intent;

import com.landatro.doctormrb.activity.LoginActivity;
import com.landatro.doctormrb.activity.group.AllPatientActivity;
import com.landatro.doctormrb.service.UpdateVersionService;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MainApplicationTest extends AppTestBase {

    @After
    public void signOut() {
        // The flag is static and outlives this test instance, so leaving it true would let a later
        // test start signed in.
        MainApplication.loggedIn = false;
    }

    /** Clicks a push notification that opens the app with these extras, as the push service would. */
    private static void click(boolean signedIn, String type, String url) {
        click(signedIn, UMessage.NOTIFICATION_GO_APP, type, url);
    }

    /**
     * The sign-in flag is set right before delivery, so the branch taken depends on its value at
     * click time. The url extra is added only when non-null, so type-3 clicks carry just a type.
     */
    private static void click(boolean signedIn, String open, String type, String url) {
        MainApplication.loggedIn = signedIn;
        UMessage msg = new UMessage();
        msg.after_open = open;
        msg.extra.put("type", type);
        if (url != null) {
            msg.extra.put("url", url);
        }
        Application app = RuntimeEnvironment.getApplication();
        PushAgent.getInstance(app).deliverClick(app, msg);
    }

    private static Intent nextActivity() {
        // Each call takes one started activity off the shadow's queue, so calls must follow the
        // order of the clicks that started them.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** An update push downloads at once when signed in; signed out it opens login, which starts the download. */
    @Test
    public void updatePushDownloadsOrGoesThroughLogin() {
        Application app = RuntimeEnvironment.getApplication();
        String apk = server.baseUrl() + "/files/update.apk";
        click(true, "2", apk);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateVersionService.class.getName(), service.getComponent().getClassName());
        assertEquals(apk, service.getStringExtra("url"));
        // The titleId extra defaults to 0 here, so a missing extra fails against the app_name id
        // instead of passing by accident.
        assertEquals(R.string.app_name, service.getIntExtra("titleId", 0));

        click(false, "2", apk);
        Intent login = nextActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("push", login.getStringExtra("from"));
        assertEquals(apk, login.getStringExtra("push_url"));
        // Starting LoginActivity with the pushed intent lets it read push_url itself. The next
        // started service then shows that login handed the same URL on.
        start(LoginActivity.class, login);
        assertEquals(apk, shadowOf(app).getNextStartedService().getStringExtra("url"));
    }

    /** A patients push opens all patients when signed in, else login; as a custom action it sends no push mark. */
    @Test
    public void patientsPushOpensAllPatientsOrLogin() {
        click(true, "3", null);
        Intent all = nextActivity();
        assertEquals(AllPatientActivity.class.getName(), all.getComponent().getClassName());
        assertEquals("push", all.getStringExtra("push"));

        click(false, "3", null);
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());

        click(true, UMessage.NOTIFICATION_GO_CUSTOM, "3", null);
        Intent custom = nextActivity();
        assertEquals(AllPatientActivity.class.getName(), custom.getComponent().getClassName());
        assertNull(custom.getStringExtra("push"));
    }
}
