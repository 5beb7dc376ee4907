/*
 * Checks the app's version-update flow from the mine tab through UpdateVersionService against the
 * test server. tapVersionUpdate stores a uid, opens MainActivity on the mine tab and clicks the
 * version-update entry only after the check has written KEY_NEED_UPDATE to preferences. The first
 * test then follows the dialog, the intent it starts, the download and the notification that
 * offers the install. The second test calls the service directly. The third sets the server to
 * version 1.0.1 and expects only a toast.
 */
package com.landatro.doctormrb.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.activity.MainActivity;
import com.landatro.doctormrb.utils.AppCacheManager;
import com.landatro.doctormrb.utils.AppConstants;
import com.landatro.doctormrb.utils.PreferenceUtils;
import com.landatro.doctormrb.utils.StoragePaths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateVersionServiceTest extends AppTestBase {

    /** Opens the mine tab, waits for its version check to answer, then taps 版本更新. */
    private static MainActivity tapVersionUpdate() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceUtils.put(app, AppConstants.UID_KEY, "U1");
        MainActivity main = start(MainActivity.class, new Intent().putExtra("fragment", "mine"));
        // Waiting for the cached check result makes the click act on the server's answer instead
        // of racing the request.
        waitFor(() -> PreferenceUtils.contains(app, AppCacheManager.KEY_NEED_UPDATE));
        main.findViewById(R.id.ref_version_update).performClick();
        return main;
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The mine tab offers the newer version; 立即更新 starts the service, which downloads the stand-in's APK and offers to install it. */
    @Test
    public void mineTabUpdateDownloadsApkAndOffersInstall() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        tapVersionUpdate();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A lambda may only use effectively final locals, so this one-slot array carries the
        // polled intent out of the waitFor condition.
        Intent[] started = new Intent[1];
        // getNextStartedService removes the intent from the queue, so it is kept on the same poll
        // that finds it.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        Intent intent = started[0];
        assertEquals(UpdateVersionService.class.getName(), intent.getComponent().getClassName());
        // The service gets an absolute URL: the server's base joined with the APK path.
        assertEquals(server.baseUrl() + "/files/update.apk", intent.getStringExtra("url"));

        // Calling onHandleIntent directly runs the download on the test thread instead of the
        // service's worker.
        Robolectric.buildIntentService(UpdateVersionService.class, intent).create().get().onHandleIntent(intent);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("正在下载", text(shadowOf(nm).getNotification(0)));
        // The same notification id 0 first shows the in-progress text, and the test then polls
        // until it is replaced by the completion text.
        waitFor(() -> "下载完成,请点击安装".equals(text(shadowOf(nm).getNotification(0))));
        File apk = new File(StoragePaths.getApkDownloadDir(), app.getString(R.string.app_name) + ".apk");
        // The reference APK is read from a path relative to the working directory the tests run
        // in.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/update.apk").toPath()), Files.readAllBytes(apk.toPath()));
        // The notification's content intent, unwrapped from its PendingIntent, is the install
        // request for the downloaded file.
        Intent install = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
    }

    /** The download runs in onHandleIntent itself, so the APK is complete when it returns and the service is not stopped while it downloads. */
    @Test
    public void downloadEndsBeforeTheServiceStops() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(StoragePaths.getApkDownloadDir(), app.getString(R.string.app_name) + ".apk");
        // Deleting first keeps a file left by the earlier test from passing the exists check.
        apk.delete();
        // The intent is built here with titleId and url, so the mine tab and its dialog are
        // skipped.
        Intent intent = new Intent(app, UpdateVersionService.class).putExtra("titleId", R.string.app_name)
                .putExtra("url", server.baseUrl() + "/files/update.apk");
        Robolectric.buildIntentService(UpdateVersionService.class, intent).create().get().onHandleIntent(intent);
        // No waitFor comes before this check, so the file must be complete when onHandleIntent
        // returns.
        assertTrue(apk.exists());
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/update.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    /** When the server has the installed version, the mine tab says there is no update and starts nothing. */
    @Test
    public void sameVersionMeansNoUpdate() {
        server.state().getJSONObject("version").put("version", "1.0.1");
        tapVersionUpdate();
        assertEquals("当前版本已是最新版本!", lastToast());
        // Neither a dialog nor a started service may follow the toast.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
