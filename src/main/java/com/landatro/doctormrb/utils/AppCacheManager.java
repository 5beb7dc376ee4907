package com.landatro.doctormrb.utils;

import android.content.Context;

import com.landatro.doctormrb.MainApplication;

/**
 * 运行时缓存：接口 token 和是否有新版本
 */
public class AppCacheManager {

    /**
     * 是否有新版本的偏好键
     */
    public static final String KEY_NEED_UPDATE = "need_update";

    private static String token;

    /**
     * 取 token，内存里没有时从偏好中读取
     */
    public static String getToken() {
        if (token == null) {
            Context context = MainApplication.getAppContext();
            if (context != null) {
                String saved = (String) PreferenceUtils.get(context, PreferenceUtils.KEY_TOKEN, "");
                if (saved.length() > 0) {
                    token = saved;
                }
            }
        }
        return token;
    }

    /**
     * 缓存 token，同时写入偏好
     */
    public static void setToken(String newToken) {
        token = newToken;
        Context context = MainApplication.getAppContext();
        if (context != null) {
            if (newToken == null) {
                PreferenceUtils.remove(context, PreferenceUtils.KEY_TOKEN);
            } else {
                PreferenceUtils.put(context, PreferenceUtils.KEY_TOKEN, newToken);
            }
        }
    }

    /**
     * 记录是否有新版本
     */
    public static void setNeedUpdate(Context context, boolean needUpdate) {
        PreferenceUtils.put(context, KEY_NEED_UPDATE, needUpdate);
    }
}
