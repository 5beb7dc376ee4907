/*
 * Opens the system's details page for this app so the user can change its settings there.
 */
package com.landatro.doctormrb.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 跳转系统设置
 */
public class SettingsNavigator {

    /**
     * 打开本应用的系统设置详情页（用于手动开启权限）
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI that carries this app's package name selects which app's details page
        // opens.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
