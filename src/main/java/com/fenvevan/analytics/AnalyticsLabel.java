package com.fenvevan.analytics;

/**
 * Holds the placeholder label for events that carry no specific label.
 */
public interface AnalyticsLabel {
    String NO_LABEL = "no.label";
}
