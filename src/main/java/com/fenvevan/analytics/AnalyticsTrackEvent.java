/*
 * Holds one queued analytics event: the category, action, label and value to report, plus the
 * Context the tracker is given when the event is sent.
 */
package com.fenvevan.analytics;

import android.content.Context;

public class AnalyticsTrackEvent {
    public String category;
    public String action;
    public String label;
    public Long value;
    public Context context;

    public AnalyticsTrackEvent(String category, String action, String label, Long value, Context context) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
        this.context = context;
    }
}
