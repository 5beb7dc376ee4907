package com.landatro.doctormrb.activity;

import android.Manifest;
import android.content.Intent;

import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.utils.AppCacheManager;
import com.landatro.doctormrb.utils.AppConstants2;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends AppTestBase {

    /** J1: the splash fetches the token and the URL keys, saves them and opens login. */
    @Test
    public void startFetchesTokenAndUrlsThenOpensLogin() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final WelcomeActivity activity = start(WelcomeActivity.class, new Intent());
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertNotNull(AppCacheManager.getToken());
        String law = (String) PreferenceUtils.get(activity, AppConstants2.LAW_CLAUSE_KEY, "");
        assertTrue(law, law.startsWith(server.baseUrl()));
    }
}
