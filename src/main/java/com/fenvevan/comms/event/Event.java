/*
 * Turns Android broadcasts into an app-wide event bus in which each event id is an intent action.
 * send broadcasts an intent for that action with an optional bundle of extras. subscribe builds an
 * EventHandler for one action filter and registers it on the given context straight away. A
 * subscriber keeps the returned handler and passes it, with a context, to unsubscribe to stop
 * receiving.
 */
package com.fenvevan.comms.event;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvevan.util.LogUtils;

public class Event {
    public final static String KEY_ERROR_MSG = "error_msg";
    public final static String NOTIFICATION = "com.fenvevan.notification";


    // event ids
    public final static String LOGIN_OK = "com.fenvevan.login_ok";
    public final static String LOGIN_FAILED = "com.fenvevan.login.failed";
    public final static String REGISTRATION_OK = "com.fenvevan.registration_ok";
    public final static String REGISTRATION_FAIL = "com.fenvevan.registration_fail";

    public final static String COUNTRIES_RECEIVED = "com.fenvevan.countries_received";
    public final static String OTP_RECEIVED = "com.fenvevan.otp_received";
    public final static String OTP_VERIFIED = "com.fenvevan.otp_verified";
    public final static String ERROR_VERIFICATION = "com.fenvevan.error_verification";
    public final static String NETWORK_DISCONNECTED = "com.fenvevan.network_disconnected";
    public final static String NOTIFY_ADDRESSBOOK_MATCHES_RESPONSE = "com.fenvevan.notify_addressbook_matches_response";
    public final static String NOTIFY_ADDRESSBOOK_UPLOADED = "com.fenvevan.notify_addressbook_uploaded";


    /**
     * Fire an event.
     *
     * @param context
     * @param event
     */
    public static void send(Context context, String event) {
        // Passes a null bundle, so events sent this way carry no extras.
        send(context, event, null);
    }

    /**
     * Fire an event.
     *
     * @param context
     * @param event
     * @param data
     */
    public static void send(Context context, String event, Bundle data) {
        // Logging comes before the null and empty check, so an event that is then dropped is still
        // logged.
        if(LogUtils.isDebug()) {
            LogUtils.d("EVENT_FIRED - event: " + event);
        }

        // A null context or a null or empty event id drops the event silently, and nothing is
        // broadcast.
        if(context == null || TextUtils.isEmpty(event)) {
            return;
        }

        Intent intent = new Intent(event);
        // Extras are copied into the intent only when a bundle is given.
        if(data != null) {
            intent.putExtras(data);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Subscribe to an event.
     *
     * @param context
     * @param filter
     * @param listener
     * @return
     */
    public static EventHandler subscribe(Context context, String filter, BroadcastEventListener listener) {
        // Registration happens here, and the returned handler is the only thing needed to
        // unsubscribe later.
        EventHandler handler = new EventHandler(filter, listener);
        handler.register(context);
        return handler;
    }

    /**
     * Unsubscribe from an event.
     *
     * @param handler
     */
    public static void unsubscribe(Context context, EventHandler handler) {
        // A null handler is ignored, so unsubscribing with an unassigned handler does nothing.
        if(handler != null) {
            handler.unregister(context);
        }
    }

}
