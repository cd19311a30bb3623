package com.fenvevan;

import com.fenvevan.util.LogUtils;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "com.fenvevan.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 77;
    public static final String VERSION_NAME = "7.3.0.0";
    public static final String AUTHORITY = "com.fenvevan.android.user";
    public static final String EMBED_ID = "0";
    public static final LogUtils.LogLevel LOG_LEVEL = LogUtils.LogLevel.ERROR;
    public static final String BUILD_DATE = "2016-01-20 12:04:25";
}
