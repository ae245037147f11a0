package com.solvador.map;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvador.map";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "channel_bd";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "3.1.0";
}
