/*
 * Exercises the two ways of changing a password against the test server: a reset from the login
 * screen through ForgetPasswordActivity, and a change from the mine tab through
 * EditPasswordActivity. Each path requests a verification code with RegistActivityTest's
 * requestCode. It first submits a wrong code and checks that the stored MD5 hash is unchanged,
 * then submits the right code and checks the new hash. A final signIn with the new password proves
 * it works.
 */
package com.landatro.doctormrb.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.mine.EditPasswordActivity;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.Md5Utils;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static com.landatro.doctormrb.activity.LoginActivityTest.login;
import static com.landatro.doctormrb.activity.LoginActivityTest.pref;
import static com.landatro.doctormrb.activity.LoginActivityTest.signIn;
import static com.landatro.doctormrb.activity.RegistActivityTest.doctor;
import static com.landatro.doctormrb.activity.RegistActivityTest.requestCode;
import static com.landatro.doctormrb.activity.RegistActivityTest.tap;
import static com.landatro.doctormrb.activity.RegistActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PasswordTest extends AppTestBase {
    /**
     * The account the server holds with password 123456, as the MD5 checks show.
     */
    private static final String MOBILE = "13800138000";

    /** 忘记密码 resets the password with a type-2 code (the server refuses a wrong one); the new password signs in, the old one not. */
    @Test
    public void forgetPasswordResetsIt() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        tap(login.findViewById(R.id.tv_forget_pass));
        ForgetPasswordActivity activity = start(ForgetPasswordActivity.class, nextStarted(login));
        View root = activity.getWindow().getDecorView();
        // Type 2 is the code kind used for a reset, and the returned code is the one the server
        // issued.
        String code = requestCode(root, R.id.phone_number, MOBILE, 2);
        type(root, R.id.password, "newpw1");
        // Picks whichever of 1111 and 2222 differs from the real code, so the first attempt is
        // certain to be wrong. For example, if the real code is 1111, 2222 is typed.
        type(root, R.id.code, code.equals("1111") ? "2222" : "1111");
        tap(activity.findViewById(R.id.btn_new_password));
        waitFor(() -> "验证码错误".equals(lastToast()));
        // The server stores the password as an MD5 of the plain text, and it must still be the old
        // hash after the refused code.
        assertEquals(Md5Utils.md5("123456"), doctor(MOBILE).getString("password"));
        type(root, R.id.code, code);
        tap(activity.findViewById(R.id.btn_new_password));
        waitFor(() -> "重置密码成功".equals(lastToast()));
        assertTrue(activity.isFinishing());
        assertEquals(Md5Utils.md5("newpw1"), doctor(MOBILE).getString("password"));
        // A reset leaves no saved password behind.
        assertEquals("", pref(AppConstants.PASSWORD_KEY));

        final LoginActivity again = start(LoginActivity.class, new Intent());
        login(again, MOBILE, "123456");
        waitFor(() -> "密码错误".equals(lastToast()));
        assertNull(nextStarted(again));
        // signIn asserts that MainActivity starts, so it fails if the new password is refused.
        signIn(MOBILE, "newpw1");
    }

    /** From the mine tab, 修改密码 changes the password with a type-3 code for the saved mobile (the server refuses a wrong one); the new password signs in. */
    @Test
    public void editPasswordChangesIt() {
        MainActivity main = signIn(MOBILE, "123456");
        main.findViewById(R.id.tab3_layout).performClick();
        waitFor(() -> main.findViewById(R.id.rel_revise_password) != null);
        tap(main.findViewById(R.id.rel_revise_password));
        Intent next = nextStarted(main);
        assertEquals(EditPasswordActivity.class.getName(), next.getComponent().getClassName());
        EditPasswordActivity activity = start(EditPasswordActivity.class, next);
        View root = activity.getWindow().getDecorView();
        // Type 3 is the code kind used for a change, requested for the mobile that signIn saved.
        String code = requestCode(root, 0, MOBILE, 3);
        type(root, R.id.code, code.equals("1111") ? "2222" : "1111");
        type(root, R.id.password, "newpw2");
        tap(activity.findViewById(R.id.btn_new_password));
        waitFor(() -> "验证码错误".equals(lastToast()));
        assertEquals(Md5Utils.md5("123456"), doctor(MOBILE).getString("password"));
        type(root, R.id.code, code);
        tap(activity.findViewById(R.id.btn_new_password));
        waitFor(() -> "修改密码成功".equals(lastToast()));
        assertEquals(Md5Utils.md5("newpw2"), doctor(MOBILE).getString("password"));
        // Unlike a reset, a change saves the new plain password.
        assertEquals("newpw2", pref(AppConstants.PASSWORD_KEY));
        signIn(MOBILE, "newpw2");
    }

    /** ForgetPassword in change mode (from="revise") shows the saved mobile and requests a type-3 code for it at once. */
    @Test
    public void reviseModeRequestsCodeForSavedMobile() {
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.MOBILE_KEY, MOBILE);
        ForgetPasswordActivity activity = start(ForgetPasswordActivity.class, new Intent().putExtra("from", "revise"));
        assertEquals(MOBILE, ((TextView) activity.findViewById(R.id.phone_number)).getText().toString());
        // The mobile is already filled in from the preference, so only the code button is touched.
        touch(activity, activity.findViewById(R.id.get_code));
        waitFor(() -> "获取验证码成功".equals(lastToast()));
        assertNotNull(server.lastCode(MOBILE, 3));
    }
}
