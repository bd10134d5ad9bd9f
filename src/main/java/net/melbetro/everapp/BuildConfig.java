package net.melbetro.everapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.melbetro.everapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 200024;
  public static final String VERSION_NAME = "2.0.10";
}
