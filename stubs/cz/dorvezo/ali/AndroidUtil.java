/*
 * Stand-in for the SIP softphone SDK's Android helpers (device-level engine, not served by any registry):
 * its log, its main-thread handler and the application context that Instance.loadLibrary hands it.
 */
package cz.dorvezo.ali;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class AndroidUtil {

    public static Handler handler = new Handler(Looper.getMainLooper());

    private static Context applicationContext;

    private AndroidUtil() {
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void runAsMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
