package com.amazonaws.mobileconnectors.dynamodbv2.document;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.amazonaws.mobileconnectors.dynamodbv2.document";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.75.2";
  public static final int VERSION_CODE = -1;
}
