/*
 * Drives the registration screen and its agreement page through taps and typed text under
 * Robolectric. Each test checks both the app side (started intents, toasts, saved preferences,
 * button labels) and the server side, read back through server.state(). Network-backed steps are
 * asynchronous, so each one is followed by waitFor on a toast or a started intent before anything
 * is asserted. The static helpers tap, type, requestCode and doctor are package-visible, and other
 * tests reuse them.
 */
package com.landatro.doctormrb.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.Md5Utils;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.landatro.doctormrb.activity.LoginActivityTest.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegistActivityTest extends AppTestBase {
    private static final String PHONE = "13700137000";

    /** A user's tap: a view set not clickable ignores it. */
    static void tap(View view) {
        // performClick alone would fire the listener even on a view marked not clickable, so this
        // check is what lets a test see that a disabled button does nothing.
        if (view.isClickable()) {
            view.performClick();
        }
    }

    /**
     * setText fires any TextWatcher the activity attached, which is how typing a bad phone number
     * raises its toast with no tap at all.
     */
    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Types the phone, taps 获取验证码 and waits for the code; returns the code the stand-in sent. */
    static String requestCode(View root, int phoneId, String phone, int type) {
        // Passing 0 as phoneId skips typing and leaves the screen's phone field as it is.
        if (phoneId != 0) {
            type(root, phoneId, phone);
        }
        tap(root.findViewById(R.id.get_code));
        // Waiting for the success toast ensures the server has issued the code before lastCode
        // reads it back.
        waitFor(() -> "获取验证码成功".equals(lastToast()));
        // The type value is passed to lastCode unchanged; both callers here pass 1.
        return server.lastCode(phone, type);
    }

    static JSONObject doctor(String mobile) {
        // Linear scan by mobile that returns the first match; null means no account exists, which
        // registerRefusesBadInput relies on.
        for (Object o : server.state().getJSONArray("doctors")) {
            if (mobile.equals(((JSONObject) o).getString("mobile"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** Phone, the SMS code, a valid password and the ticked agreement create the account, save it and open the service screen. */
    @Test
    public void registerCreatesAccountAndOpensService() {
        final RegistActivity activity = start(RegistActivity.class, new Intent());
        View root = activity.getWindow().getDecorView();
        String code = requestCode(root, R.id.et_phone_number, PHONE, 1);
        type(root, R.id.et_code, code);
        type(root, R.id.et_password, "abc123");
        tap(activity.findViewById(R.id.cb_isagree));
        tap(activity.findViewById(R.id.btn_regist));
        // A one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        assertEquals(OpenSickServiceActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("regist", next[0].getStringExtra("sickService"));
        JSONObject doctor = doctor(PHONE);
        // The server holds the MD5 of the password, while the preferences keep the plain text
        // (next lines).
        assertEquals(Md5Utils.md5("abc123"), doctor.getString("password"));
        assertEquals(doctor.getString("uid"), pref(AppConstants.UID_KEY));
        assertEquals(PHONE, pref(AppConstants.MOBILE_KEY));
        assertEquals("abc123", pref(AppConstants.PASSWORD_KEY));
        assertEquals("0", pref(AppConstants.OPEN_STATUS_KEY));
        assertEquals("注册成功", lastToast());
        // Starting the next screen from the captured intent checks that it opens with only the
        // extras this flow supplied.
        start(OpenSickServiceActivity.class, next[0]);
    }

    /** Rules: an invalid phone, a short password, an unticked agreement and a wrong code (sent with register and refused by the server) are refused. */
    @Test
    public void registerRefusesBadInput() {
        final RegistActivity activity = start(RegistActivity.class, new Intent());
        View root = activity.getWindow().getDecorView();
        // With this number, the format toast appears as soon as it is typed, and get_code is set
        // not clickable.
        type(root, R.id.et_phone_number, "12700137000");
        assertEquals("手机号码格式不正确", lastToast());
        assertFalse(activity.findViewById(R.id.get_code).isClickable());

        String code = requestCode(root, R.id.et_phone_number, PHONE, 1);
        type(root, R.id.et_code, code);
        // Five characters keep the register button unclickable; the six-character password below
        // makes it clickable, so the tap reaches the agreement check.
        type(root, R.id.et_password, "abc12");
        assertFalse(activity.findViewById(R.id.btn_regist).isClickable());
        type(root, R.id.et_password, "abc123");
        tap(activity.findViewById(R.id.btn_regist));
        assertEquals("请先同意《示例病历注册协议》", lastToast());

        tap(activity.findViewById(R.id.cb_isagree));
        // Chooses a code that is sure to differ from the real one: "1111", or "2222" when the real
        // code is "1111".
        type(root, R.id.et_code, code.equals("1111") ? "2222" : "1111");
        tap(activity.findViewById(R.id.btn_regist));
        // sent to the server, which refuses it
        assertEquals("注册中...", ((TextView) activity.findViewById(R.id.btn_regist)).getText().toString());
        waitFor(() -> "验证码错误".equals(lastToast()));
        // After the refusal the label goes back from the busy text to the idle text.
        assertEquals("注册", ((TextView) activity.findViewById(R.id.btn_regist)).getText().toString());
        assertNull(nextStarted(activity));
        // No account row was created on the server for the refused attempt.
        assertNull(doctor(PHONE));
    }

    /** The agreement link opens the law_clause page in the WebView under the title bar. */
    @Test
    public void agreementShowsLawClausePage() {
        String url = server.baseUrl() + "/pages/law_clause";
        // The URL is stored before the screens start so the agreement page has it to load.
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.LAW_CLAUSE_KEY, url);
        RegistActivity regist = start(RegistActivity.class, new Intent());
        tap(regist.findViewById(R.id.tv_server_items));
        ServerProtocolActivity activity = start(ServerProtocolActivity.class, nextStarted(regist));
        assertTrue(findByText(activity.findViewById(R.id.title_bar), "服务协议").isShown());
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Robolectric's WebView loads nothing, so the finish callback is called by hand; it must
        // dismiss the wait dialog that was shown for the load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Without a stored law_clause URL (the URL list never came) the page opens without a wait dialog left up. */
    @Test
    public void agreementWithoutUrlLeavesNoWaitDialog() {
        RegistActivity regist = start(RegistActivity.class, new Intent());
        touch(regist, regist.findViewById(R.id.tv_server_items));
        ServerProtocolActivity activity = start(ServerProtocolActivity.class, nextStarted(regist));
        assertTrue(findByText(activity.findViewById(R.id.title_bar), "服务协议").isShown());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
