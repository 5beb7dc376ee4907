// A plain stand-in for the Umeng SDK, which can't be had here. No push service is contacted;
// a notification click is handed in through deliverClick.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class PushAgent {

    private static PushAgent instance;

    private Context context;
    private UmengNotificationClickHandler notificationClickHandler;

    private PushAgent() {
    }

    /**
     * The one agent. A null context is accepted; the first non-null one is kept.
     */
    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        if (instance.context == null && context != null) {
            instance.context = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
        }
        return instance;
    }

    /**
     * A no-op here, whereas Umeng starts registering the device for push.
     */
    public void enable() {
    }

    public void onAppStart() {
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    /**
     * Always true without contacting anything, unlike Umeng, which binds the alias through its
     * push service and can fail.
     */
    public boolean setAlias(String alias, String aliasType) {
        return true;
    }

    public boolean setExclusiveAlias(String alias, String aliasType) {
        return true;
    }

    /**
     * Delivers a clicked notification the way the push service would, to the kept handler, or to
     * the default handler when none was set: a custom action to dealWithCustomAction, else launchApp.
     */
    public void deliverClick(Context context, UMessage msg) {
        UmengNotificationClickHandler handler = notificationClickHandler;
        if (handler == null) {
            handler = new UmengNotificationClickHandler();
        }
        Context target = context != null ? context : this.context;
        if (UMessage.NOTIFICATION_GO_CUSTOM.equals(msg.after_open)) {
            handler.dealWithCustomAction(target, msg);
        } else {
            handler.launchApp(target, msg);
        }
    }
}
