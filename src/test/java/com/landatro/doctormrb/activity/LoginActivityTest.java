/*
 * Exercises LoginActivity against the test server by typing into the mobile and password fields
 * and clicking login. It then checks the toasts, the saved preferences and the next started
 * activity. The static helpers pref, login and signIn are reused by other tests. signIn chains
 * start, login, the wait and the start of MainActivity into one signed-in entry point. The first
 * test follows the started intent into MainActivity to show that the saved fields are what its
 * tabs display.
 */
package com.landatro.doctormrb.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class LoginActivityTest extends AppTestBase {

    /**
     * Passes "" as the default and casts the result to String, so it suits only keys saved as
     * strings.
     */
    static String pref(String key) {
        return (String) PreferenceUtils.get(RuntimeEnvironment.getApplication(), key, "");
    }

    /** Types into the login screen and clicks 登录. */
    static void login(LoginActivity activity, String mobile, String password) {
        ((EditText) activity.findViewById(R.id.user_name)).setText(mobile);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click handler runs at once, but callers wait for the outcome with waitFor instead of
        // checking right after the click.
        activity.findViewById(R.id.login).performClick();
    }

    /** Signs in from the login screen and follows it into Main. */
    static MainActivity signIn(String mobile, String password) {
        final LoginActivity activity = start(LoginActivity.class, new Intent());
        login(activity, mobile, password);
        // A one-element array lets the lambda store the started intent, because a lambda can
        // capture only effectively final locals. The assignment inside the condition keeps the
        // very intent that ended the wait.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        return start(MainActivity.class, next[0]);
    }

    /** A valid account signs in, every answer field is saved under the names the tabs read, and Main opens on the groups tab. */
    @Test
    public void loginSavesAccountAndOpensGroupsTab() {
        final LoginActivity activity = start(LoginActivity.class, new Intent());
        login(activity, "13800138000", "123456");
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The fragment extra "sick" is what opens MainActivity on the groups page, as
        // MainActivityTest also relies on.
        assertEquals("sick", next[0].getStringExtra("fragment"));
        // Every field of the login answer is checked one by one, so a renamed preference key fails
        // here instead of in a tab that reads it.
        assertEquals("U1", pref(AppConstants.UID_KEY));
        assertEquals("13800138000", pref(AppConstants.MOBILE_KEY));
        assertEquals("123456", pref(AppConstants.PASSWORD_KEY));
        assertEquals("1", pref(AppConstants.OPEN_STATUS_KEY));
        assertEquals("张明", pref(AppConstants.REAL_NAME_KEY));
        assertEquals("head.png", pref(AppConstants.HEAD_ICON_KEY));
        assertEquals("D1001", pref(AppConstants.DOCTOR_ID_KEY));
        assertEquals("H001", pref(AppConstants.HOSPITAL_NO_KEY));
        assertEquals("市第一人民医院", pref(AppConstants.HOSPITAL_NAME_KEY));
        assertEquals("主治医师", pref(AppConstants.PROFESSION_KEY));

        // the groups tab reads the saved uid: it lists this doctor's groups
        final MainActivity main = start(MainActivity.class, next[0]);
        final ListView list = main.findViewById(R.id.listview);
        // The adapter is null until the groups arrive, so it is checked before the expected count
        // of 4.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // the mine tab reads the saved name
        main.findViewById(R.id.tab3_layout).performClick();
        waitFor(() -> findByText(main.getWindow().getDecorView(), "张明") != null);
    }

    /** The saved account is filled in; blank fields, an invalid mobile and a wrong password are refused without navigation; the links open their screens. */
    @Test
    public void loginRefusesBadInputAndOpensLinks() {
        // The account is saved before the activity starts, so the screen finds it when it is
        // created.
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.MOBILE_KEY, "13800138000");
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.PASSWORD_KEY, "123456");
        final LoginActivity activity = start(LoginActivity.class, new Intent());
        assertEquals("13800138000", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        assertEquals("123456", ((TextView) activity.findViewById(R.id.password)).getText().toString());

        // The first three refusals are checked right after the click with no wait, so they happen
        // without a server answer. Only the wrong password needs waitFor, because the server
        // decides it.
        login(activity, "", "123456");
        assertEquals("请填写手机号码", lastToast());
        login(activity, "13800138000", "");
        assertEquals("密码不能为空", lastToast());
        // This number has eleven digits but starts with 12, and it is refused as an invalid mobile
        // rather than as a blank one.
        login(activity, "12800138000", "123456");
        assertEquals("请填写正确的手机号码", lastToast());
        login(activity, "13800138000", "654321");
        waitFor(() -> "密码错误".equals(lastToast()));
        // After the refusal the button shows its idle label again, and none of the four attempts
        // started an activity.
        assertEquals("登录", ((TextView) activity.findViewById(R.id.login)).getText().toString());
        assertNull(nextStarted(activity));

        activity.findViewById(R.id.tv_forget_pass).performClick();
        Intent forget = nextStarted(activity);
        assertEquals(ForgetPasswordActivity.class.getName(), forget.getComponent().getClassName());
        assertEquals("forget", forget.getStringExtra("from"));
        activity.findViewById(R.id.regist).performClick();
        assertEquals(RegistActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
