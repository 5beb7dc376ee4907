/*
 * Tests OpenSickServiceActivity, which loads a service page in a WebView and reacts to the JSON
 * the page hands back through the bridge object registered as jsObject. The helpers replay the
 * page. open starts the screen for uid U2 and waits for the page URL. submit calls the server's
 * submit route as the page's form would. page feeds a reply into getMessage on the bridge thread.
 * Outcomes are read from the server's doctor record, the saved preferences, the next started
 * activity and the WebView's last loaded URL. The sickService extra, "mine" or "regist", decides
 * where a success leads.
 */
package com.landatro.doctormrb.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.mine.SickServiceActivity;
import com.landatro.doctormrb.activity.mine.SickServiceNullActivity;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OpenSickServiceActivityTest extends AppTestBase {

    /** Opens the screen from the given origin and waits for it to load the service page for U2. */
    private static OpenSickServiceActivity open(String origin) {
        // U2 is saved before start because the page address carries the saved uid, as the expected
        // URL shows.
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.UID_KEY, "U2");
        OpenSickServiceActivity activity = start(OpenSickServiceActivity.class, new Intent().putExtra("sickService", origin));
        WebView webView = activity.findViewById(R.id.open_webview);
        String page = server.baseUrl() + "/pages/open_service?app=2&uid=U2&";
        // String.valueOf turns a not-yet-loaded null into "null", so startsWith can run before
        // anything loads. Only the prefix is compared, since the loaded URL goes on after the
        // final &.
        waitFor(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith(page));
        return activity;
    }

    /** What the page's form does on submit: calls the submit route with its fields, and answers its reply. */
    private static String submit(String hospitalNo, String realName) throws Exception {
        // The name and profession are URL-encoded as UTF-8 because they hold Chinese text.
        // hospitalNo is added unencoded, so callers pass plain codes.
        String url = server.baseUrl() + "/pages/open_service/submit?uid=U2&hospital_no=" + hospitalNo
                + "&real_name=" + URLEncoder.encode(realName, "UTF-8") + "&profession=" + URLEncoder.encode("主治医师", "UTF-8");
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The page's answer, on the WebView's bridge thread. */
    public static void page(OpenSickServiceActivity activity, String json) throws Exception {
        WebView webView = activity.findViewById(R.id.open_webview);
        // The bridge object is fetched from the WebView shadow under the page's name for it, then
        // cast to the activity's JsObject so getMessage can be called directly.
        OpenSickServiceActivity.JsObject js = (OpenSickServiceActivity.JsObject) shadowOf(webView).getJavascriptInterface("jsObject");
        // The lambda returns null only because fromBridge takes a block that returns a value.
        fromBridge(() -> {
            js.getMessage(json);
            return null;
        });
    }

    private static JSONObject doctorU2() {
        // Reads the server's live state, so the lookup sees whatever the submit route changed.
        for (Object o : server.state().getJSONArray("doctors")) {
            if ("U2".equals(((JSONObject) o).getString("uid"))) {
                return (JSONObject) o;
            }
        }
        // Failing here keeps a missing U2 record from looking like a refused opening.
        throw new AssertionError("no U2");
    }

    /** The page opens the service; the app saves the hospital data and returns to the service screen. */
    @Test
    public void openingSavesHospitalAndReturnsToService() throws Exception {
        OpenSickServiceActivity activity = open("mine");
        String reply = submit("H002", "李华");
        page(activity, reply);

        Application app = RuntimeEnvironment.getApplication();
        // open_status 1 on the server and in the preferences shows the opening was both stored by
        // the server and copied by the app.
        assertEquals("1", doctorU2().getString("open_status"));
        assertEquals("1", PreferenceUtils.get(app, AppConstants.OPEN_STATUS_KEY, ""));
        // The doctor_id is taken from the reply itself, so the check holds whatever id the server
        // assigns.
        assertEquals(JSON.parseObject(reply).getJSONObject("data").getString("doctor_id"), PreferenceUtils.get(app, AppConstants.DOCTOR_ID_KEY, ""));
        assertEquals("H002", PreferenceUtils.get(app, AppConstants.HOSPITAL_NO_KEY, ""));
        assertEquals("市中医院", PreferenceUtils.get(app, AppConstants.HOSPITAL_NAME_KEY, ""));
        assertEquals("李华", PreferenceUtils.get(app, AppConstants.REAL_NAME_KEY, ""));
        assertEquals("主治医师", PreferenceUtils.get(app, AppConstants.PROFESSION_KEY, ""));
        assertEquals(SickServiceActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** After registering, the answer hides back, opens the service and returns to the main screen's groups. */
    @Test
    public void openingAfterRegisterReturnsToMain() throws Exception {
        OpenSickServiceActivity activity = open("regist");
        page(activity, submit("H001", "李华"));
        // A success that came from regist hides the back arrow and leads to Main on the groups
        // page instead of to the service screen.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.iv_back).getVisibility());
        assertEquals("1", PreferenceUtils.get(RuntimeEnvironment.getApplication(), AppConstants.OPEN_STATUS_KEY, ""));
        Intent next = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("sick", next.getStringExtra("fragment"));
    }

    /** A refused opening saves nothing; back first hides the page's open list, then leaves to the not-open screen. */
    @Test
    public void refusalSavesNothingAndBackHidesListFirst() throws Exception {
        OpenSickServiceActivity activity = open("mine");
        // A blank real name makes the server refuse with error_code 5. Pinning that code makes the
        // test fail if the refusal happens for another reason.
        String reply = submit("H002", " ");
        assertEquals("5", JSON.parseObject(reply).getString("error_code"));
        page(activity, reply);
        assertEquals("", PreferenceUtils.get(RuntimeEnvironment.getApplication(), AppConstants.OPEN_STATUS_KEY, ""));
        assertEquals("0", doctorU2().getString("open_status"));
        assertNull(nextStarted(activity));
        assertFalse(activity.isFinishing());

        // A back_result of "1" makes the first back press load mui_list_hidden() into the page
        // instead of leaving the screen.
        page(activity, "{\"back_result\":\"1\"}");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("javascript:mui_list_hidden()", shadowOf((WebView) activity.findViewById(R.id.open_webview)).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        // The second press finishes the screen and leads to the not-open screen, since the opening
        // was refused.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        assertEquals(SickServiceNullActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    /** When the service page's address can't be had, with no network or from a failing server, the wait dialog closes. */
    @Test
    public void failedAddressClosesWaitDialog() {
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), AppConstants.UID_KEY, "U2");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored for the second half.
        android.net.NetworkInfo active = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        start(OpenSickServiceActivity.class, new Intent().putExtra("sickService", "mine"));
        // With no active network the wait dialog is already closed right after start, with no
        // server call to wait for.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(cm).setActiveNetworkInfo(active);
        server.fail("/api/get_urls");
        // fail makes the address route answer with an error, and hold keeps that answer back until
        // release. This lets the test see the wait dialog open before the failure arrives.
        server.hold("/api/get_urls");
        start(OpenSickServiceActivity.class, new Intent().putExtra("sickService", "mine"));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        server.release();
        waitFor(() -> "网络连接超时，请稍后重试".equals(lastToast()));
        assertFalse(wait.isShowing());
    }
}
