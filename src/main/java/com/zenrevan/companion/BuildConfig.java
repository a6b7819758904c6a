package com.zenrevan.companion;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.zenrevan.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final boolean TRAINING = false;
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
