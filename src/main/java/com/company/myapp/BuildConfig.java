package com.company.myapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.company.myapp";
  public static final String BUILD_TYPE = "unsignedDebug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1";
}
