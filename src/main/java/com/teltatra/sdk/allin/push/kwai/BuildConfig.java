package com.teltatra.sdk.allin.push.kwai;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.teltatra.sdk.allin.push.kwai";
  public static final String BUILD_TYPE = "release";
  public static final boolean ENABLE_ABTEST = false;
  public static final boolean ENABLE_ANONYMOUS = true;
  public static final boolean ENABLE_BROADCAST_ON_ORPHAN = true;
  public static final boolean ENABLE_ALARM = false;
  public static final boolean ENABLE_START_SERVICE = false;
  public static final boolean ENABLE_TRACE = false;
  public static final boolean ENABLE_QUIC = false;
  public static final String VERSION_NAME = "3.6.0";
}
