package com.fenvevan.util;

import android.os.Handler;
import android.os.Looper;

/**
 * General looper helpers
 *
 */
public class LooperUtils {

    /** Ui handler **/
    private static Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * True if running on ui thread
     */
    public static boolean isOnUiThread() {
        // True only on the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * This call will run on the ui thread. If we are not on the ui thread it will be posted.
     */
    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable finishes before this returns. From any other thread it
        // is queued on the main looper and runs later.
        if (LooperUtils.isOnUiThread()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }
}
