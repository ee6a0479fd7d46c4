package org.welvitec.androidtest;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.welvitec.androidtest";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 219;
    public static final String VERSION_NAME = "1.9.38";
}
