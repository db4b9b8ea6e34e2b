package com.privotec.ttplugins.tt_plugins_native_campaign;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.privotec.ttplugins.tt_plugins_native_campaign";
  @Deprecated
  public static final String APPLICATION_ID = "com.privotec.ttplugins.tt_plugins_native_campaign";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final String TT_PLUGINS_VERSION = "0.0.0.0.1484";
  public static final String VERSION_NAME = "0.0.0.0.77";
  public static final int VERSION_CODE = 1;
}
