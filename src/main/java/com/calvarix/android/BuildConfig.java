package com.calvarix.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calvarix.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "CalvaRix";
  public static final int VERSION_CODE = 685;
  public static final String VERSION_NAME = "5.0";
}
