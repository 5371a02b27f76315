package com.fenvobex.pocketguard;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenvobex.pocketguard";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 2003000;
  public static final String VERSION_NAME = "2.3.0";
  public static final String LIVE_PAGE_URL = "https://live-viewer.example/live/";
  public static final String SUPABASE_KEY = "YOUR_SUPABASE_KEY";
  public static final String SUPABASE_URL = "https://backend-project.example";
  public static final boolean PLAY_STORE = false;
}
