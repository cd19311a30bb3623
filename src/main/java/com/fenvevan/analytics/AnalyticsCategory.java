package com.fenvevan.analytics;

/**
 * Category names that group analytics events alongside their action and label strings.
 */
public interface AnalyticsCategory {
    String SERVICE = "Service";
    String DB = "DB";
    String USER = "User";
    String SYSTEM = "System";
    String MAIN = "Main";
}
