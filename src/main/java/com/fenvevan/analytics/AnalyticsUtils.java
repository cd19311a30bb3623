/*
 * Forwards activity lifecycle calls and events to the EasyTracker analytics library while the
 * static doTracking flag is set. trackEvent queues events and starts one AnalyticsProcessThread on
 * first use, which takes them from the shared queue and sends each through processTrackEvent. A
 * missing tracker or any exception clears the flag for the rest of the process, after which calls
 * that check it do nothing. setOptOut maps two stored preferences onto the library's opt-out
 * switch.
 */
package com.fenvevan.analytics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

import java.util.concurrent.LinkedBlockingQueue;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class AnalyticsUtils {

    /**
     * Once cleared by a failure it is not set back to true anywhere in this class.
     */
    private static boolean doTracking = false;
    private static AnalyticsProcessThread analyticsProcessThread;
    private static final LinkedBlockingQueue<AnalyticsTrackEvent> queue = new LinkedBlockingQueue<>();

    static {
        int sdkInt = Build.VERSION.SDK_INT;
        // For example, API level 19 enables tracking and API level 21 disables it.
        doTracking = sdkInt < 21; // build.sdk < api 21
    }

    public static void activityStart(Activity mActivity) {

        if (doTracking) {
            if (mActivity != null) {
                try {
                    // Each failing step disables tracking and returns instead of throwing to the
                    // caller.
                    EasyTracker easyTracker = EasyTracker.getInstance();
                    if (easyTracker == null) {
                        doTracking = false;
                        return;
                    }
                    easyTracker.setContext(mActivity);
                    if (EasyTracker.getTracker() == null) {
                        doTracking = false;
                        return;
                    }
                    easyTracker.activityStart(mActivity);
                } catch (Exception e) {
                    doTracking = false;
                    return;
                }
            }
        }
    }

    public static void activityStop(Activity mActivity) {

        if (doTracking) {
            if (mActivity != null) {
                try {
                    EasyTracker easyTracker = EasyTracker.getInstance();
                    // Unlike activityStart, a null EasyTracker instance here just skips the stop
                    // without disabling tracking.
                    if (easyTracker != null) {
                        easyTracker.setContext(mActivity);
                        if (EasyTracker.getTracker() == null) {
                            doTracking = false;
                            return;
                        }
                        easyTracker.activityStop(mActivity);
                    }
                } catch (Exception e) {
                    doTracking = false;
                    return;
                }
            }
        }
    }

    /**
     * Queues the event rather than sending it, so the caller does not wait on the tracker; the
     * event is dropped when tracking is off.
     */
    public static void trackEvent(Context context, String category, String action, String label, Long value) {
        if (doTracking) {
            AnalyticsTrackEvent addIncomingEvent = new AnalyticsTrackEvent(category, action, label, value, context);
            queue.add(addIncomingEvent);
            // The consumer thread is created on the first tracked event; events wait in the queue
            // until it takes them.
            if (analyticsProcessThread == null) {
                analyticsProcessThread = new AnalyticsProcessThread();
                analyticsProcessThread.setName("MxitAnalyticsThread");
                analyticsProcessThread.start();
            }
        }
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        // Reports a value of 0 when the caller gives none.
        trackEvent(context, category, action, label, 0L);
    }

    public static void trackEvent(Context context, String category, String action, String label, int value) {
        trackEvent(context, category, action, label, Long.valueOf(value));
    }

    public static AnalyticsTrackEvent popEventQueue() throws InterruptedException {
        return queue.take();
    }

    public static void processTrackEvent(AnalyticsTrackEvent event) {
        try {
            EasyTracker easyTracker = EasyTracker.getInstance();

            if (easyTracker == null) {
                doTracking = false;
                return;
            }
            // Each send uses the Context that was passed to trackEvent with that event.
            easyTracker.setContext(event.context);

            if (EasyTracker.getTracker() == null) {
                doTracking = false;
                return;
            }
            EasyTracker.getTracker().trackEvent(event.category, event.action, event.label, event.value);
        } catch (Exception e) {
            // processTrackEvent does not check doTracking, so events already queued are still
            // taken after this.
            doTracking = false;
        }
    }

    public static void setOptOut(Context context) {

        if (doTracking) {
            // Both preferences default to true, so tracking stays allowed until one is stored as
            // false.
            SharedPreferences prefs = context.getSharedPreferences("GENERAL_PREFS", Context.MODE_PRIVATE);
            boolean analyticsAllow = prefs.getBoolean("pref_analytics", true);
            boolean analyticsAllowBackend = prefs.getBoolean("pref_analytics_backend", true);

            GoogleAnalytics myInstance = GoogleAnalytics.getInstance(context.getApplicationContext());
            // Opts out when either preference is false; for example, pref_analytics true and
            // pref_analytics_backend false gives opt-out true.
            myInstance.setAppOptOut(!analyticsAllow || !analyticsAllowBackend);
        }

    }
}
