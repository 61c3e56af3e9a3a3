package com.ralrano.android.iap;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.ralrano.android.iap";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "unity";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "0.6.6";
}
