// A plain stand-in for the Umeng SDK, which can't be had here.
package com.umeng.message;

import android.content.Context;

/**
 * The device token the push service registered this app under.
 */
public class UmengRegistrar {

    private static final String REGISTRATION_ID = "stand-in-device-token-0000000000000000000";

    /**
     * The same id on every call.
     */
    public static String getRegistrationId(Context context) {
        // Fixed here, not Umeng's registered device token.
        return REGISTRATION_ID;
    }
}
