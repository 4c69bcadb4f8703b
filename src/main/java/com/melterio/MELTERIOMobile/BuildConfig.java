package com.melterio.MELTERIOMobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.cloudboxshare";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "melterioProd";
  public static final int VERSION_CODE = 1711140959;
  public static final String VERSION_NAME = "5.10.40";
  public static final String FLAVOR_test = "prod";
  public static final String DOC_PROVIDER_AUTHORITY = "com.cloudboxshare.docprovider";
  public static final boolean USE_ENC_FILE_SYSTEM = true;
  public static final String FILE_PROVIDER_AUTHORITY = "com.cloudboxshare.fileProvider";
  public static final String MDM_FILE_PROVIDER_AUTHORITY = "com.cloudboxshare.mdmFileProvider";
  public static final boolean USE_PARCELFILEDESCRIPTOR = true;
  public static final String FLAVOR_mdm = "melterio";
  public static final boolean USE_PASSCODE = true;
}
