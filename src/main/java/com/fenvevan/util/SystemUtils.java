package com.fenvevan.util;

public final class SystemUtils {

    private SystemUtils() {
    }

    /** The platform's HTTP user agent, or "" when it has none. */
    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        return agent == null ? "" : agent;
    }
}
