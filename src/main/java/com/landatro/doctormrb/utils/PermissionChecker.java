package com.landatro.doctormrb.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {
    private final Context context;

    public PermissionChecker(Context context) {
        // Keeps the application context so that holding this checker does not keep an Activity
        // alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns {@code true} if any of the given permissions are denied, or
     * {@code false} if all of the permissions are granted.
     *
     * @param permissions The permissions to check.
     * @return {@code true} if any of the given permissions are denied, or
     * {@code false} if all of the permissions are granted.
     */
    public boolean isAnyPermissionDenied(String... permissions) {
        // Stops at the first denied permission. An empty argument list returns false.
        for (String permission : permissions) {
            if (isPermissionDenied(permission)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPermissionDenied(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_DENIED;
    }
}
