package com.welvania.LeaderBike;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.welvania.LeaderBike";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.5";
  public static final int VERSION_CODE = 2020102600;
}
