package com.fenvevan.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * General system memory utilities.
 *
 */
public class MemoryUtils {
    /**
     * Get the class/capacity of memory on this device. This value helps to determine the size of
     * bitmap caches that are really safe on this particular device.
     *
     * @param c
     * @return class of memory
     */
    public static final int getMemoryClass(Context c) {
        // Per-app heap limit in megabytes; c must not be null.
        int targetClass = ((ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        return targetClass;
    }
}
