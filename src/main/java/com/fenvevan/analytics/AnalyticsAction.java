/*
 * Action strings for tracked analytics events, each a dotted key grouped under a prefix such as
 * db, system, service, sessionstate or user.
 */
package com.fenvevan.analytics;

public interface AnalyticsAction {
    String UPGRADE_FROM_6_4 = "db.upgrade_6_4";
    String EXTERNAL_STORAGE_WRITABLE = "system.EXTERNAL_STORAGE_WRITABLE";
    String SERVICE_CREATE = "service.create";
    String SERVICE_DESTROY = "service.destroy";
    /**
     * The login and logout constants hold values ending in Message; the string value, not the
     * constant name, is what gets reported.
     */
    String SERVICE_LOGIN = "service.loginMessage";
    String SERVICE_LOGOUT = "service.logoutMessage";
    String SERVICE_AUTO_LOGOUT = "service.autologoutMessage";
    String SHOW_SESSION_STATE_OFFLINE = "sessionstate.OFFLINE";
    String SHOW_SESSION_STATE_CONNECTING_LOGIN = "sessionstate.connecting.login";
    String ADDRESS_BOOK_SEARCH = "user.addressbooksearch";
    String TIMELINE = "timeline";
    String SHARE_INTENT_INVITE = "user.shareintentinvite";
    String SWITCH_USER = "service.switchuser";
}
