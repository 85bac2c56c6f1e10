package com.welvolia.malo;

public final class BuildConfig {
    public static final String ADJUST_APP_ENVIRONMENT = "production";
    public static final String ADJUST_APP_TOKEN = "ADJUST_APP_TOKEN_PLACEHOLDER";
    public static final String APPLICATION_ID = "com.welvolia.malo";
    public static final String BASE_URL = "https://app.company.example";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "production";
    public static final String GOOGLE_CLIENT_ID = "GOOGLE_CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com";
    public static final int VERSION_CODE = 316;
    public static final String VERSION_NAME = "3.11.1";
}
