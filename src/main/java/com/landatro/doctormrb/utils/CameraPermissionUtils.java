package com.landatro.doctormrb.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class CameraPermissionUtils {

    /**
     * check if user denied camera permission
     *
     * @param context
     * @return If the permission is granted, returns {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     * otherwise, {@link android.content.pm.PackageManager#PERMISSION_DENIED}.
     */
    public static int checkCameraPermission(Context context) {
        // Returns PERMISSION_GRANTED or PERMISSION_DENIED. It only reads the current state and
        // never prompts the user.
        return ContextCompat.checkSelfPermission(context, "android.permission.CAMERA");
    }
}
