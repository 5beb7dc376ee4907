/*
 * Holds the custom permission string that push message receiving uses.
 */
package com.landatro.doctormrb;

public final class ManifestPermissions {

  public static final class PushPermission {
    public static final String pushReceivePermission = "com.landatro.doctormrb.permission.MIPUSH_RECEIVE";
  }
}
