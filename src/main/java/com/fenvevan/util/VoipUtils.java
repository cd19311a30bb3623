package com.fenvevan.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.fenvevan.R;
import com.fenvevan.api.MxitNotificationManager;
import com.fenvevan.client.http.packet.voip.entities.VoipEndpoint;
import com.fenvevan.client.utils.StringUtil;
import com.fenvevan.comms.ClientTransport;
import com.fenvevan.comms.type.SessionState;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.activities.voip.VoipCallInActivity;
import com.fenvevan.ui.activities.voip.VoipCallOutActivity;
import com.fenvevan.voip.SipManager;
import com.fenvevan.voip.VoipAccountManager;
import com.fenvevan.voip.model.UserDetails;

import java.util.ArrayList;

/**
 * Static helpers for VoIP: wake-up push handling, call notifications, call info messages in the
 * conversation, and lookups of the logged-in account through the user content provider.
 */
public class VoipUtils {

    public static final int PUSH_MESSAGE_TYPE_VOIP_INCOMING_CALL = 6;
    public static final int PUSH_MESSAGE_TYPE_VOIP_MISSED_CALL = 7;

    /**
     * Reacts to an incoming-call wake-up push by bringing the SIP side back up for the account
     * addressed by to. The outgoing-call connection listener is removed before any channel is
     * created or login is started.
     */
    public static void handleVoipIncomingCallWakeUpPushNotification(Context context, final String from, final String to) {
        LogUtils.d("Voip Push Message: from=[" + from + "] to=[" + to + "]");

        // The application object must be a SipManager, or this cast throws ClassCastException.
        SipManager sipManager = (SipManager) context.getApplicationContext();

        sipManager.removeSipConnectionListenerForOutgoingCall();

        if (!VoipAccountManager.getInstance().shouldRegisterNewEndpoint(context)) {  // The existing endpoint can be reused, so just set up the SIP channel again
            VoipAccountManager.getInstance().createSipChannel(context);
        } else { // A new endpoint has to be registered
            // The flag is set before the login starts, so it is already in place when the endpoint
            // registration for to runs.
            sipManager.setReregisterExpiredEndpointOnIncomingCall(true);
            sipManager.doMxitLoginAndRegisterEndpoint(to);
        }
    }

    /**
     * Returns the first endpoint whose name equals userId. Returns null if none match or userId is
     * null or empty. endpoints itself must not be null, or the loop throws.
     */
    public static VoipEndpoint getEndPointBelongingToUser(String userId, VoipEndpoint[] endpoints) {
        VoipEndpoint epForCurrentUser = null;
        for (VoipEndpoint endpoint : endpoints) {
            // equals is called on userId, so an endpoint with a null name is simply skipped.
            if (!StringUtil.isNullOrEmpty(userId) && userId.equals(endpoint.getName())) {
                epForCurrentUser = endpoint;
                break;
            }
        }

        return epForCurrentUser;
    }

    /**
     * Send a voip notification to the user
     *
     * @param context              Application context
     * @param ownUserId            The userId of the user notification is being sent to
     * @param number               The address of the other party of the call
     * @param notificationTargetType The kind of notification that must be sent
     * @param sticky               Whether or not the notification is sent as an ongoing call notification
     * @param notificationMsg      The message that will be displayed in the notification
     * @return The int id of the ongoing call notification, or -1 if the notification is not sticky
     */
    public static int sendVoipNotification(Context context, String ownUserId, String number,
                                           int notificationTargetType, boolean sticky, String notificationMsg) {
        // Stays -1 for non-sticky notifications; only the sticky branch assigns an id.
        int ongoingCallNotificationId = -1;

        Bundle extras = new Bundle();
        extras.putString("address", number);
        extras.putLong("timestamp", System.currentTimeMillis());
        extras.putInt("type", 3);
        extras.putBoolean("sticky", sticky);
        extras.putInt("target_type", notificationTargetType);
        extras.putInt("push_type", VoipUtils.PUSH_MESSAGE_TYPE_VOIP_INCOMING_CALL);
        extras.putString("message", notificationMsg);
        extras.putString("receiver", ownUserId);

        if (!sticky) {
            MxitNotificationManager.sendNotification(extras, context);
        } else {
            // Target types 3 and 4 choose the activity the ongoing notification opens. Any other
            // sticky type gets a notification with no activity.
            boolean isOngoingOutgoingCallNotification = (notificationTargetType == 3);
            boolean isOngoingIncomingCallNotification = (notificationTargetType == 4);

            extras.putBoolean("override_sound_vibration", true);
            // The id is the low 32 bits of the clock, so it can be negative. For example,
            // 1400000000000 ms becomes -159338496. Two sticky notifications in the same
            // millisecond get the same id. Callers must keep the returned id to address this
            // notification later.
            ongoingCallNotificationId = (int) System.currentTimeMillis();

            if (isOngoingOutgoingCallNotification) {
                MxitNotificationManager.sendNotification(extras, context, ongoingCallNotificationId, VoipCallOutActivity.class);
            } else if (isOngoingIncomingCallNotification) {
                MxitNotificationManager.sendNotification(extras, context, ongoingCallNotificationId, VoipCallInActivity.class);
            } else {
                MxitNotificationManager.sendNotification(extras, context, ongoingCallNotificationId);
            }
        }

        return ongoingCallNotificationId;
    }

    /**
     * Insert a voip info message into the database which will be displayed in the conversation window
     *
     * @param context            Application context
     * @param currentlyLoggedInUserDetails The details of the currently logged in user
     * @param number             The address of the other party
     * @param doNotNotify        If true, the message is stored as viewed and no notification is sent
     * @param informationMessage The information message, should inform the local user what happened
     * @return The int id of the notification, or -1 if none was sent
     */
    public static int insertVoipInfoMsgIntoDb(Context context, UserDetails currentlyLoggedInUserDetails, String number, boolean doNotNotify, String informationMessage)
            throws RemoteException, OperationApplicationException {
        int ongoingCallNotificationId = -1;

        // Every exception in this body is logged and swallowed, so the declared checked exceptions
        // never reach the caller. The result is -1, or whatever id was already set.
        try {
            // Without a user id there is no conversation to write into, so nothing is inserted and
            // -1 is returned.
            if (currentlyLoggedInUserDetails == null || TextUtils.isEmpty(currentlyLoggedInUserDetails.userId)) {
                LogUtils.d("Could not get details of currently logged in user, skip insert of info msg");
                return ongoingCallNotificationId;
            } else {
                LogUtils.d("Retrieved info for user: userId=[" + currentlyLoggedInUserDetails.userId + "] accountId=[" + currentlyLoggedInUserDetails.accountId + "] profileId=[" + currentlyLoggedInUserDetails.profileId + "]");
            }

            if (StringUtil.isNullOrEmpty(number)) {
                LogUtils.d("Could not identify caller, skip insert of info msg");
                return ongoingCallNotificationId;
            }

            String deliveryId = ClientTransport.generateDeliveryId(number);
            long flags = 0L;

            final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            Uri uri = UserContract.Messages.buildMessagesForContactUri(number, currentlyLoggedInUserDetails.accountId);

            LogUtils.d("URI: " + uri);

            // Stored as an incoming message from the other party. is_viewed mirrors doNotNotify,
            // so a silent message does not show as unread.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri)
                    .withValue("timestamp", System.currentTimeMillis())
                    .withValue("delivery_id", deliveryId)
                    .withValue("flags", flags)
                    .withValue("state", 0)
                    .withValue("subsystem", 10002)
                    .withValue("packet_type", 3)
                    .withValue("file_category", 0)
                    .withValue("payload", informationMessage) // The info message itself
                    .withValue("tx_profile_id", number) // TX = the other party
                    .withValue("rx_profile_id", currentlyLoggedInUserDetails.profileId) // RX = local user
                    .withValue("is_sent", false) // the local user did not send this message
                    .withValue("is_viewed", doNotNotify);

            operations.add(builder.build());

            // Use the application context
            ContentProviderResult[] results = context.getApplicationContext().getContentResolver().applyBatch("com.fenvevan.android.user", operations);
            LogUtils.d("result " + results[0]);

            // The notification is sent non-sticky, and sendVoipNotification returns -1 for that.
            // This method therefore returns -1 on every path.
            if (!doNotNotify) {
                ongoingCallNotificationId = VoipUtils.sendVoipNotification(context, currentlyLoggedInUserDetails.userId, number, 2, false, context.getApplicationContext().getString(R.string.voip_missed_call_notification_msg));
            }
        } catch (Exception e) {
            LogUtils.e("Failed to insert voip info message into the db", e);
            e.printStackTrace();
        }
        return ongoingCallNotificationId;
    }

    /**
     * Insert a voip info message for the currently logged in user into the database which will be displayed in the conversation window
     *
     * @param context            Application context
     * @param number             The address of the other party
     * @param doNotNotify        If true, the message is stored as viewed and no notification is sent
     * @param informationMessage The information message, should inform the local user what happened
     * @return The int id of the notification, or -1 if none was sent
     */
    public static int insertVoipInfoMsgIntoDb(Context context, String number, boolean doNotNotify, String informationMessage)
            throws RemoteException, OperationApplicationException {
        int ongoingCallNotificationId = -1;

        // Null when there is no current-account row, when no account matches its address, or when
        // a query fails.
        UserDetails currentlyLoggedInUserDetails = VoipUtils.getCurrentAccountUserDetails(context);

        if (currentlyLoggedInUserDetails == null) {
            return ongoingCallNotificationId;
        }

        ongoingCallNotificationId = insertVoipInfoMsgIntoDb(context, currentlyLoggedInUserDetails, number, doNotNotify, informationMessage);

        return ongoingCallNotificationId;
    }

    /**
     * Return the details of a user from the database
     *
     * @param context Application context
     * @param userId  The user id of the user of whom the details are required
     * @return The user details of the given user
     */
    public static UserDetails getUserDetails(Context context, String userId) {
        // Scans every account row for an address equal to userId. The scan does not stop at a
        // match, so the last matching row wins. currentlyOnline keeps its default when the session
        // state column is null.
        Cursor cur = null;
        UserDetails userDetails = null;

        try {
            cur = context.getContentResolver().query(UserContract.Accounts.CONTENT_URI, Query.Accounts.getProjection(), null, null, null);
            if (null != cur && cur.moveToFirst()) {
                do {
                    String currentAccountAddress = Query.Accounts.ADDRESS.getString(cur);
                    // A null address throws here. The error is caught below and the scan ends,
                    // returning whatever was built so far.
                    if (currentAccountAddress.equals(userId)) {
                        userDetails = new UserDetails();
                        userDetails.userId = currentAccountAddress;
                        userDetails.accountId = Query.Accounts.ID.getLong(cur);
                        userDetails.profileId = Query.Accounts.PROFILE_ID.getInt(cur);

                        String sessionStateString = Query.Accounts.SESSION_STATE.getString(cur);

                        if (sessionStateString != null) {
                            // valueOf throws for an unknown name. The catch below then returns the
                            // already-filled details, with currentlyOnline left at its default.
                            SessionState sessionState = SessionState.valueOf(sessionStateString);
                            // Counted as online when the state is ONLINE, or when its offline
                            // error state is NONE.
                            if (sessionState.equals(SessionState.ONLINE) || sessionState.getOfflineErrorState().equals(SessionState.ConnectionOfflineState.NONE)) {
                                userDetails.currentlyOnline = true;
                            } else {
                                userDetails.currentlyOnline = false;
                            }
                        }
                    }
                } while (cur.moveToNext());
            }
        } catch (Throwable tr) {
            LogUtils.e("Error retrieving the user details of user.", tr);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return userDetails;
    }

    /**
     * Return the details of currently logged in user
     *
     * @param context Application context
     * @return The user details of currently logged in user
     */
    public static UserDetails getCurrentAccountUserDetails(Context context) {
        Cursor curCurrent = null;
        UserDetails userDetails = null;

        try {
            // The current-account row only supplies the address; the full details come from the
            // accounts table in a second query.
            curCurrent = context.getContentResolver().query(UserContract.CurrentAccount.CONTENT_USER_URI, Query.CurrentAccount.getProjection(), null, null, null);
            if (null != curCurrent && curCurrent.moveToFirst()) {
                String currentAccountAddress = Query.CurrentAccount.ADDRESS.getString(curCurrent);
                userDetails = VoipUtils.getUserDetails(context, currentAccountAddress);
            }
        } catch (Throwable tr) {
            LogUtils.e("Error retrieving the user details of currently logged in user.", tr);
        } finally {
            if (curCurrent != null) {
                curCurrent.close();
            }
        }

        return userDetails;
    }

    /**
     * Returns the user agent that should be used when calling on the voip platform apis
     *
     * @return The user agent that should be used when calling on the voip platform apis
     */
    public static String getUserAgentForVoipPurposes() {
        // The fixed client prefix, ending in a space, is followed by the system user agent.
        String userAgent = "MXIT v7.4.0 ";
        userAgent += SystemUtils.getUserAgent();

        return userAgent;
    }

    /**
     * Returns the id of the current user from the database
     * If there is no result -1 will be returned
     *
     * @param context Application context
     * @return The id of the currently logged in user
     */
    public static int getCurrentAccountId(Context context) {
        // -1 when there is no current-account row or the query fails.
        int id = -1;
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(UserContract.CurrentAccount.CONTENT_USER_URI, Query.CurrentAccount.getProjection(), null, null, null);
            if (null != cur && cur.moveToFirst()) {
                id = Query.CurrentAccount.ID.getInt(cur);
            }
        } catch (Throwable tr) {
            LogUtils.e("Error retrieving the current account ID", tr);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return id;
    }

}
