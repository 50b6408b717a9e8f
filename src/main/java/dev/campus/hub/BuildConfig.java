package dev.campus.hub;

/**
 * Auto-generated build-time constants for this module.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "dev.campus.hub.debug";
    public static final String BUILD_TYPE = "debug";
    public static final String DEFAULT_API_URL = "http://10.0.2.2:18768";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "0.2.1-dev";
    public static final String UPDATE_BASE_URL = "https://updates.example";
}
