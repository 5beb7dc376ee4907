// A plain stand-in for the Umeng SDK, which can't be had here.
package com.umeng.message.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message: what a click on it opens, and the custom key/value extras.
 */
public class UMessage {
    /**
     * Umeng also defines go_url and go_activity; this stub does not.
     */
    public static final String NOTIFICATION_GO_APP = "go_app";
    public static final String NOTIFICATION_GO_CUSTOM = "go_custom";

    /** What a click opens: the app (the default) or the app's custom action. */
    public String after_open = NOTIFICATION_GO_APP;
    public Map<String, String> extra = new HashMap<>();
}
