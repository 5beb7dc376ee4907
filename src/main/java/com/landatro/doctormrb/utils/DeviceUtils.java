/*
 * Builds a one-line device description by joining the manufacturer, model and release strings from
 * Build with spaces.
 */
package com.landatro.doctormrb.utils;

import android.content.Context;
import android.os.Build;

/**
 * 设备信息
 */
public class DeviceUtils {

    /**
     * 设备平台描述，如 "Xiaomi MI 6 Android 8.0.0"
     */
    public static String getDevicePlatform(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }
}
