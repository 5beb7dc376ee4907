/*
 * Covers the update check that LoginActivity runs on start. The test server's version entry
 * decides whether the dialog is forced. The positive button either downloads the APK inside the
 * app with a progress dialog, or hands the URL to UpdateVersionService. For a successful forced
 * download the installed package and the downloaded archive are given the same signatures, so an
 * install intent is expected. A failure, either in saving or in downloading, must close the
 * progress dialog, show a toast and leave the update dialog showing.
 */
package com.landatro.doctormrb.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;

import com.landatro.doctormrb.AppTestBase;
import com.landatro.doctormrb.R;
import com.landatro.doctormrb.service.UpdateVersionService;
import com.landatro.doctormrb.utils.StoragePaths;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginVersionCheckTest extends AppTestBase {

    private static AlertDialog updateDialog(LoginActivity login) {
        Dialog[] shown = new Dialog[1];
        // The latest dialog is captured inside the condition and must also be showing, since a
        // dialog that is created but not yet shown would pass the null check alone.
        waitFor(() -> (shown[0] = ShadowDialog.getLatestDialog()) != null && shown[0].isShowing());
        return (AlertDialog) shown[0];
    }

    /** The download's progress dialog, once shown. */
    private static Dialog progressDialog() {
        // All shown dialogs are searched, not only the latest, because after a failure the update
        // dialog is showing again. The progress dialog is told apart by the update_progress view
        // it holds.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.update_progress) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** A forced update can't be dismissed; 立即更新 downloads the APK in the app with progress and installs it when it is signed like the app. */
    @Test
    public void forcedUpdateDownloadsInAppAndInstalls() throws Exception {
        // Setting force_update to 1 in the server's version entry is what makes the dialog a
        // forced one.
        server.state().getJSONObject("version").put("force_update", 1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // The install intent and the byte comparison both expect the download to land at this
        // path.
        File apk = new File(StoragePaths.getApkDownloadDir(), "doctormrb.apk");
        Signature[] signatures = {new Signature("0102")};
        // The app's own package and the archive at the APK path are given one shared signature
        // array. This makes the signature comparison before install match.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = signatures;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        LoginActivity login = start(LoginActivity.class, new Intent());
        AlertDialog dialog = updateDialog(login);
        // The dialog cannot be cancelled and has no negative button, so updating is the only way
        // forward.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent[] install = new Intent[1];
        waitFor(() -> (install[0] = nextStarted(login)) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals(apk.getAbsolutePath(), install[0].getData().getPath());
        // The saved file must equal the server's stub byte for byte, so a partial write fails
        // here.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/update.apk").toPath()), Files.readAllBytes(apk.toPath()));
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress of 100 shows the bar was driven to the end before the install was started.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.update_progress)).getProgress());
    }

    /** When the downloaded APK can't be saved, the progress dialog closes, a toast says so and the forced update is offered again. */
    @Test
    public void forcedUpdateSaveFailureOffersUpdateAgain() {
        server.state().getJSONObject("version").put("force_update", 1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File apk = new File(StoragePaths.getApkDownloadDir(), "doctormrb.apk");
        // mkdirs puts a directory at the APK's own path, so writing the file there fails. The
        // assertTrue makes the test stop if something already exists at that path.
        assertTrue(apk.mkdirs()); // a folder where the APK goes: the save throws
        try {
            LoginActivity login = start(LoginActivity.class, new Intent());
            AlertDialog dialog = updateDialog(login);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> progressDialog() != null && !progressDialog().isShowing());
            assertEquals("安装包保存失败", lastToast());
            assertTrue(dialog.isShowing());
            assertNull(nextStarted(login));
        } finally {
            // The directory is empty, so delete removes it and later tests can save the APK again.
            apk.delete();
        }
    }

    /** When the forced download fails, the progress dialog closes, a toast says so and the forced update is offered again. */
    @Test
    public void forcedUpdateDownloadFailureOffersUpdateAgain() {
        server.state().getJSONObject("version").put("force_update", 1);
        // A relative path that the server does not serve makes the download itself fail, unlike
        // the save failure above.
        server.state().getJSONObject("version").put("url", "/files/missing.apk");
        LoginActivity login = start(LoginActivity.class, new Intent());
        AlertDialog dialog = updateDialog(login);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> progressDialog() != null && !progressDialog().isShowing());
        // The outcome matches the save failure but with the network toast, which tells the two
        // failure paths apart.
        assertEquals("网络断开，请稍候再试", lastToast());
        assertTrue(dialog.isShowing());
    }

    /** An optional update can be put off (以后再说), or handed to UpdateVersionService with the version's URL. */
    @Test
    public void optionalUpdateStartsService() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        AlertDialog dialog = updateDialog(login);
        // Without force_update the dialog can be cancelled and shows the put-off button.
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals(UpdateVersionService.class.getName(), started[0].getComponent().getClassName());
        // The version URL is a path, as the failure test shows, so the service receives it joined
        // to the server's base URL.
        assertEquals(server.baseUrl() + "/files/update.apk", started[0].getStringExtra("url"));
    }
}
