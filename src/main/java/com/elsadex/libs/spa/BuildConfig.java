package com.elsadex.libs.spa;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.elsadex.libs.spa";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "stage";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.3.30";
  public static final String STAGE_SPA_FILEPOST_ENDPOINT = "https://stage.webservices.photo-services.example/spa/v2/Files";
  public static final String STAGE_WEBSITE = "https://stage.webservices.photo-services.example/spa/SDK";
  public static final String PREVIEW_SPA_FILEPOST_ENDPOINT = "https://preview.webservices.photo-services.example/spa/v2/Files";
  public static final String PREVIEW_WEBSITE = "https://preview.webservices.photo-services.example/spa/sdk/v4";
  public static final String PRODUCTION_SPA_FILEPOST_ENDPOINT = "https://webservices.photo-services.example/spa/v2/Files";
  public static final String PRODUCTION_WEBSITE = "https://webservices.photo-services.example/spa/sdk/v4";
}
