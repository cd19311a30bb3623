/*
 * Every public method asks on() whether its level is at or above the build's LOG_LEVEL, then
 * writes to android.util.Log under the one TAG. No method logs at NONE, so setting LOG_LEVEL to
 * NONE silences everything.
 */
package com.fenvevan.util;

import android.util.Log;

import com.fenvevan.BuildConfig;

/**
 * The app's logger: writes to the Android log under one tag, dropping whatever lies below
 * {@link BuildConfig#LOG_LEVEL}.
 */
public final class LogUtils {

    /**
     * Declaration order is the severity order that on() compares, so inserting or reordering
     * constants changes which calls are dropped.
     */
    public enum LogLevel {
        DEBUG, INFO, WARN, ERROR, NONE
    }

    private static final String TAG = "Fenvevan";

    private LogUtils() {
    }

    /**
     * Compares enum ordinals. With LOG_LEVEL WARN, DEBUG (0) against WARN (2) gives a negative
     * result and is dropped, while ERROR (3) passes.
     */
    private static boolean on(LogLevel level) {
        return level.compareTo(BuildConfig.LOG_LEVEL) >= 0;
    }

    public static boolean isDebug() {
        return on(LogLevel.DEBUG);
    }

    public static boolean isInfo() {
        return on(LogLevel.INFO);
    }

    public static void d(String msg) {
        // String.valueOf turns a null message into the text null, so the logging call still gets a
        // string.
        if (isDebug()) Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String msg, Throwable t) {
        if (isDebug()) Log.d(TAG, String.valueOf(msg), t);
    }

    public static void i(String msg) {
        if (isInfo()) Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        if (on(LogLevel.WARN)) Log.w(TAG, String.valueOf(msg));
    }

    public static void w(String msg, Throwable t) {
        if (on(LogLevel.WARN)) Log.w(TAG, String.valueOf(msg), t);
    }

    public static void e(String msg) {
        if (on(LogLevel.ERROR)) Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable t) {
        if (on(LogLevel.ERROR)) Log.e(TAG, String.valueOf(t), t);
    }

    public static void e(String msg, Throwable t) {
        if (on(LogLevel.ERROR)) Log.e(TAG, String.valueOf(msg), t);
    }
}
