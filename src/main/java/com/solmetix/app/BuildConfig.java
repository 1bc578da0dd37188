package com.solmetix.app;

/** Build-time configuration surfaced as compile-time constants. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.solmetix.app";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.0";
  public static final int VERSION_CODE = 1;
  public static final String SERVER_URL = "";
  public static final String SUPABASE_URL = "";
  public static final String SUPABASE_KEY = "";
  public static final String HERE_API_KEY = "";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
