package com.landatro.doctormrb;

public final class BuildConfig {
  public static final boolean isDebug = false;
  public static final String applicationId = "com.landatro.doctormrb";
  public static final String buildType = "release";
  public static final String channel = "baidu";
  public static final int versionCode = 2;
  public static final String versionName = "1.0.1";
  public static final boolean isLogEnabled = false;
}
