/*
 * Reads the active network from ConnectivityManager and turns it into short strings. All three
 * public methods go through getActiveNetwork. A network that is absent or not connected always
 * gives an empty string, which isNetworkAvailable turns into its error message.
 */
package com.landatro.doctormrb.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class NetworkUtils {

    /**
     * 当前网络类型，"WIFI"、"MOBILE" 等；没有连接时返回 ""
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            default:
                // Any other type uses the platform's type name in upper case, or OTHER when that
                // name is null.
                return info.getTypeName() == null ? "OTHER" : info.getTypeName().toUpperCase();
        }
    }

    /**
     * 给用户看的网络名称，如 "WIFI"、"4G"；没有连接时返回 ""
     */
    public static String getNetworkTypeName(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            String sub = info.getSubtypeName();
            // For mobile data the platform's subtype name is shown; a null or empty subtype name
            // falls back to MOBILE.
            return sub == null || sub.length() == 0 ? "MOBILE" : sub;
        }
        // Non-mobile networks go through getNetworkType, which reads the active network a second
        // time.
        return getNetworkType(context);
    }

    /**
     * 检查网络，返回错误信息：有网络时返回 ""，没有网络时返回非空的错误信息
     */
    public static String isNetworkAvailable(Context context) {
        if (getNetworkType(context).length() == 0) {
            return "网络不可用";
        }
        return "";
    }

    /**
     * Returns null when the system gives no connectivity service or has no active network; the
     * callers treat both cases as no connection.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }
}
