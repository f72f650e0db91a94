package cz.raltaria.autoskola;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cz.raltaria.autoskola";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2024.08";
  public static final int VERSION_CODE = 56;
}
