// A plain stand-in for the Umeng SDK, which can't be had here. Nothing is sent anywhere; the
// page, session and event reports are kept in a list.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

    /**
     * What was reported, in order, e.g. "pageStart:SickFragment", "resume:LoginActivity",
     * "event:login".
     */
    public static final List<String> events = new ArrayList<>();

    public static void openActivityDurationTrack(boolean enabled) {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void setCatchUncaughtExceptions(boolean enabled) {
    }

    public static void updateOnlineConfig(Context context) {
    }

    public static void onResume(Context context) {
        events.add("resume:" + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        events.add("pause:" + context.getClass().getSimpleName());
    }

    public static void onPageStart(String pageName) {
        events.add("pageStart:" + pageName);
    }

    public static void onPageEnd(String pageName) {
        events.add("pageEnd:" + pageName);
    }

    public static void onEvent(Context context, String eventId) {
        events.add("event:" + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        events.add("event:" + eventId + params);
    }

    /**
     * Unlike the other reports, errors are not added to events here, while Umeng sends them to its
     * service.
     */
    public static void reportError(Context context, String error) {
    }
}
