package org.cyretia.android;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "org.cyretia.android";
    public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    public static final String PRIVACY_POLICY_URL = "";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.0.5";
    public static final String BUILD_HASH = "2266781";
    public static final int MIN_SDK = 26;
    public static final int TARGET_SDK = 36;
    public static final int COMPILE_SDK = 36;
    public static final int JVM_TARGET = 17;
    public static final String CHECK_BASE_URL = "https://spellcheck.example/";
    public static final String RELEASE_CHECK_BASE_URL = "https://spellcheck.example/";
}
