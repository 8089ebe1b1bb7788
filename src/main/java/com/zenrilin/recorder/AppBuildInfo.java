package com.zenrilin.recorder;

/**
 * Build-time constants that any code can read without a Context.
 */
public final class AppBuildInfo {
    /**
     * Whether it is a debug build.
     * */
    public static final boolean DEBUG = false;

    /**
     * The application ID.
     * */
    public static final String APPLICATION_ID = "com.zenrilin.recorder";

    /**
     * The build type identifying the type of this build.
     * */
    public static final String BUILD_TYPE = "release";

    /**
     * The version code of the application.
     */
    public static final int VERSION_CODE = 10107;

    /**
     * Version name of the application.
     */
    public static final String VERSION_NAME = "14.9";
}
