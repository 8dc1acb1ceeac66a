package com.bradatro.app.presentation;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.bradatro.app.presentation";
  public static final String VERSION_NAME = "1.0.48";
  public static final int VERSION_CODE = 48;
  // Fields from default config.
  public static final String API_ENDPOINT = "${api.endpoint}";
}
