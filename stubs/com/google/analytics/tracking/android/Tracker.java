/*
 * Stand-in for Google Analytics v2's Tracker, which no registry serves. It sends nothing: events are
 * only logged.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    public void trackEvent(String category, String action, String label, Long value) {
        Log.d("Tracker", category + "/" + action + "/" + label + "/" + value);
    }
}
