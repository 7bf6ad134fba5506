package com.fentaro.voice2text;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.voice2text";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "site";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "0.7.10";
  public static final String API_URL = "https://summarize.example/api/summarize";
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
  public static final boolean SELLS_IN_APP = true;
}
