/*
 * Checks how ApiJsonResponseHandler handles the login call made through HttpRequester, with
 * Recorder capturing what reaches onResponseReady and handleResponse. One test starts from an
 * expired token and expects the call to succeed with a renewed token. The other sends a wrong
 * password and expects error code 5 to reach handleResponse with its message toasted, while
 * onResponseReady is never called.
 */
package com.landatro.doctormrb.http;

import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.base.BaseEntry;
import com.landatro.doctormrb.utils.AppCacheManager;
import com.landatro.doctormrb.utils.Md5Utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ApiJsonResponseHandlerTest extends AppTestBase {

    /**
     * Keeps the last entry each callback got; the fields are read on the test side after waitFor.
     */
    private static class Recorder extends ApiJsonResponseHandler {
        BaseEntry ready;
        BaseEntry handled;

        @Override
        public void onResponseReady(BaseEntry baseEntry) {
            ready = baseEntry;
        }

        @Override
        public void handleResponse(int statusCode, cz.msebera.android.httpclient.Header[] headers, String raw, BaseEntry response) {
            handled = response;
        }
    }

    private static String loginUrl(String password) {
        // The password goes out as its Md5Utils hash, with platform "1".
        return ApiUrls.buildUrlWithParams(ApiUrls.LOGIN, new String[]{"mobile", "password", "platform"},
                new String[]{"13800138000", Md5Utils.encrypt(password), "1"});
    }

    /** An expired token is fetched again and the request is resent with the new one. */
    @Test
    public void expiredTokenIsRenewedAndRequestResent() {
        AppCacheManager.setToken("expired-token");
        final Recorder handler = new Recorder();
        HttpRequester.getJson(loginUrl("123456"), handler);
        waitFor(() -> handler.ready != null);
        assertEquals(0, handler.ready.getError_code());
        assertTrue(handler.ready.getData().contains("13800138000"));
        assertNotEquals("expired-token", AppCacheManager.getToken());
    }

    /** error_code 5 toasts the server's error_msg and is not treated as success. */
    @Test
    public void refusedInputShowsServerMessage() {
        final Recorder handler = new Recorder();
        HttpRequester.getJson(loginUrl("wrong-password"), handler);
        // Waits past any entry with error_code 3, so only a later answer is checked.
        waitFor(() -> handler.handled != null && handler.handled.getError_code() != 3);
        assertEquals(5, handler.handled.getError_code());
        assertEquals(handler.handled.getError_msg(), lastToast());
        assertNull(handler.ready);
    }
}
