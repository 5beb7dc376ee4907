/*
 * Answers one device question from the SDK level the running system reports.
 */
package com.landatro.doctormrb.utils;

import android.os.Build;

/**
 * 设备相关判断
 */
public class DeviceUtil {

    /**
     * 系统是否有运行时权限（Android 6.0 及以上）。为 true 时，权限被拒绝后需要引导用户到应用设置页手动开启
     */
    public static boolean needsManualPermissionSetting() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
