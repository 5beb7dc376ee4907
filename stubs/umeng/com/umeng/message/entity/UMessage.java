// A plain stand-in for the Umeng SDK, which can't be had here.
package com.umeng.message.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message. Only the custom key/value extras are carried.
 */
public class UMessage {
    public Map<String, String> extra = new HashMap<>();
}
