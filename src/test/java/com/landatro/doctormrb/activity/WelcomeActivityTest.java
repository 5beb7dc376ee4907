/*
 * Tests the splash screen's startup paths. The Robolectric application shadow grants permissions,
 * and server.state() picks which ad the server offers. Each test ends when the splash starts
 * LoginActivity, found by polling nextStarted. The video test drives the runtime-permission round
 * trip by hand: it reads the request the activity made, grants it in the shadow, and feeds the
 * result back through onRequestPermissionsResult.
 */
package com.landatro.doctormrb.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.utils.AppCacheManager;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends AppTestBase {

    /** The splash fetches the token and the URL keys, saves them and opens login. */
    @Test
    public void startFetchesTokenAndUrlsThenOpensLogin() {
        // Only read storage is granted; the write permission stays ungranted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final WelcomeActivity activity = start(WelcomeActivity.class, new Intent());
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertNotNull(AppCacheManager.getToken());
        String law = (String) PreferenceUtils.get(activity, AppConstants.LAW_CLAUSE_KEY, "");
        // The stored value is passed as the assertion message, so a failure shows what was
        // actually saved.
        assertTrue(law, law.startsWith(server.baseUrl()));
    }

    /** With the video ad and no write permission, the write permission is asked for; once granted the video plays and 跳过 opens login. */
    @Test
    public void videoAdPlaysOnceWritePermissionIsGranted() {
        server.state().put("ad_type", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final WelcomeActivity activity = start(WelcomeActivity.class, new Intent());
        // The permission request is made asynchronously, so the test polls until the shadow has
        // recorded one.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Granting in the application shadow as well as in the results array keeps later
        // permission checks in agreement with the result delivered below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        View skip = activity.findViewById(R.id.redict_btn);
        waitFor(skip::isShown);
        // No dialog was shown along the way.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_videoView).getVisibility());
        touch(activity, skip);
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    /** When the video ad can't be downloaded (here its URL is empty), the splash goes on to login. */
    @Test
    public void videoAdDownloadFailureOpensLogin() {
        server.state().put("ad_type", 1);
        // An empty video URL makes the download fail.
        server.state().put("ad_video", "");
        // Both storage permissions are granted up front, so no request interrupts the download
        // attempt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final WelcomeActivity activity = start(WelcomeActivity.class, new Intent());
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(activity)) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
