package de.ralrorix.catalog;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.ralrorix.catalog";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hosted";
  public static final int VERSION_CODE = 4231;
  public static final String VERSION_NAME = "2.3";
}
