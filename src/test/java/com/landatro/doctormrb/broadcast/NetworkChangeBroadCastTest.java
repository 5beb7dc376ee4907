/*
 * Tests the connectivity receiver by switching the mobile network state in the ConnectivityManager
 * shadow and sending the broadcast. The URL keys must stay unset while disconnected, be saved once
 * connected, and not be fetched again once the sync flag is set.
 */
package com.landatro.doctormrb.broadcast;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class NetworkChangeBroadCastTest extends AppTestBase {

    /** Sends the connectivity broadcast to the manifest's receiver and gives a request time to answer. */
    private static void connectivityChanged() {
        Application app = RuntimeEnvironment.getApplication();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Confirms the manifest registers NetworkChangeBroadCast first for this action, so the
        // broadcast below reaches it.
        assertEquals(NetworkChangeBroadCast.class, shadowOf(app).getReceiversForIntent(change).get(0).getClass());
        app.sendBroadcast(change);
        // A receiver that does nothing leaves nothing to wait on, so a fixed half-second wait
        // gives any request it starts time to answer.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The receiver fetches and saves the URL keys once a network is connected and sync_h5 is unset, then sets it. */
    @Test
    public void connectingSyncsUrlsOnce() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original connected network info is kept so it can be restored later.
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        connectivityChanged();
        // Nothing is fetched while the network is disconnected.
        assertFalse(PreferenceUtils.contains(app, AppConstants.LAW_CLAUSE_KEY));

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        connectivityChanged();
        // The sync flag is set after the keys are saved, so once it is true the key assertions
        // below can run.
        waitFor(() -> (boolean) PreferenceUtils.get(app, AppConstants.SYNC_H5_KEY, false));
        assertEquals(server.baseUrl() + "/pages/law_clause", PreferenceUtils.get(app, AppConstants.LAW_CLAUSE_KEY, ""));
        assertEquals(server.baseUrl() + "/pages/prescription_report", PreferenceUtils.get(app, AppConstants.PRESCRIPTION_REPORT_KEY, ""));
        assertEquals(server.baseUrl() + "/files/ad.png", PreferenceUtils.get(app, AppConstants.ANDROID_720_KEY, ""));

        // With the sync flag still set, removing a key and sending the broadcast again must not
        // fetch it back.
        PreferenceUtils.remove(app, AppConstants.LAW_CLAUSE_KEY);
        connectivityChanged();
        assertFalse(PreferenceUtils.contains(app, AppConstants.LAW_CLAUSE_KEY));
    }
}
