package com.belsavex.medmwt.diary;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belsavex.medmwt.diary";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 191;
  public static final String VERSION_NAME = "3.12.11";
}
