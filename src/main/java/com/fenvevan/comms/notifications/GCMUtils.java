/*
 * Keeps GCM registration state in shared preferences named by account address, and turns incoming
 * GCM message intents into stored messages and notifications. GCMRegisterUtils writes the id, app
 * version and expiry. isRegistrationRequired and getRegistrationId read them back and treat an
 * expired, empty or older-version id as needing a new registration. processMessageIntent reads the
 * push extras and hands VoIP wake-up pushes to VoipUtils. Other pushes are recorded through
 * insertMessage before the notification bundle is built.
 */
package com.fenvevan.comms.notifications;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvevan.R;
import com.fenvevan.api.MxitNotificationManager;
import com.fenvevan.comms.type.MessageEventState;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.preferences.Preferences;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.MessageUtils;
import com.fenvevan.util.VoipUtils;
import com.fenvevan.voip.model.UserDetails;

import java.util.ArrayList;

/**
 * GCM Push Utility class
 *
 */
public class GCMUtils {
	public static final String SHAREDPREFERENCES_NAME = "com.fenvevan.GCM";
	public static final String PROPERTY_SENDER_ID = "senderId";

	public static final String PROPERTY_REG_ID = "gmc_registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "gmc_on_server_expiration_time_ms";
	public static final String PROPERTY_ADDRESS_WAITING_FOR_REGID = "addressWaitingRegId";
	/**
	 * 86,400,000 ms, added to the current time when an id is stored.
	 */
	public static final long REGISTRATION_EXPIRTY_TIME_MS = 1000 * 3600 * 24; // 24 hours

	public static final String KEY_FOR_MESSAGE_CONTENT = "Msg";
	public static final String KEY_FOR_MESSAGE_ID = "Id";
	public static final String KEY_FOR_MESSAGE_COUNT = "MxitSpoolCount";
	public static final String KEY_FOR_MESSAGE_RECEIVER = "To";
    public static final String KEY_FOR_MESSAGE_SENDER = "From";
    public static final String KEY_FOR_MESSAGE_TYPE = "Type";

	public static final String EXTRA_MESSAGE = "gmc_message";


	/**
	 * Returns the installed versionCode, or -1 when the package info lookup fails.
	 */
	public static int getAppVersion(Context context) {
		int appver = -1;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appver = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e("Package name not found", e);
		}
		return appver;
	}

	/**
	 * Each address gets its own private preferences file named after the address itself, so
	 * registration state is kept apart per account.
	 */
	public static SharedPreferences getPrefs(Context context, String address) {
		return context.getSharedPreferences(address, Context.MODE_PRIVATE);
	}

	public static Boolean isRegistrationRequired(Context context, String address) {

		boolean refreshRequired = false;
		final long timeCurrent = System.currentTimeMillis();
		// A missing expiry reads as -1, which any current time exceeds, so an address that was
		// never registered always needs registration.
		final long timeExpire = getPrefs(context, address).getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);

		if (timeCurrent > timeExpire) {
			// the registration has expired
			refreshRequired = true;
		}

		// Also true when getRegistrationId blanks the id after an app version change, even if the
		// expiry has not passed.
		if (TextUtils.isEmpty(getRegistrationId(context, address))) {
			// no registration reg id? Refresh
			refreshRequired = true;
		}
		return refreshRequired;
	}

	public static String getRegistrationId(Context context, String address) {
		String registrationId = getPrefs(context, address).getString(PROPERTY_REG_ID, "");

		// check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = getPrefs(context, address).getInt(PROPERTY_APP_VERSION, -1);

		// Example: an id stored under version 12 with the app now at 13 returns "", so the caller
		// registers again. A stored -1 only matches if the current version lookup also fails.
		if (!TextUtils.isEmpty(registrationId)) {
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion) {
				registrationId = "";
			}
		} else {
			registrationId = "";
		}
		return registrationId;
	}

	public static void processMessageIntent(Intent intent, Context ctx) {
		// Sender and receiver drop every "@m" occurrence. Type defaults to "0" when absent, so a
		// push without it takes the plain message path.
		final String count = intent.getExtras().getString(GCMUtils.KEY_FOR_MESSAGE_COUNT);
		final String receiverFull = intent.getExtras().getString(GCMUtils.KEY_FOR_MESSAGE_RECEIVER);
		final String receiver = receiverFull.replace("@m", "");
		final String message = intent.getExtras().getString(GCMUtils.KEY_FOR_MESSAGE_CONTENT);
		final String senderFull = intent.getExtras().getString(GCMUtils.KEY_FOR_MESSAGE_SENDER);
		final String sender = senderFull.replace("@m", "");
		final String id = intent.getExtras().getString(GCMUtils.KEY_FOR_MESSAGE_ID);
		final String type = intent.getExtras().getString(GCMUtils.KEY_FOR_MESSAGE_TYPE, "0");

		LogUtils.d("GCM Push Notification. receiver=[" + receiverFull + "] type=[" + type + "]");

		/* check if this is a Voip incoming call wake up push notification */
		if (Preferences.isVoipEnabled(ctx) && Integer.parseInt(type) == 6) {
			// Type 6 with VoIP enabled is handed over entirely: nothing is stored and no
			// notification bundle is sent from here.
			VoipUtils.handleVoipIncomingCallWakeUpPushNotification(ctx, sender, receiver);
		}
		else {
			final Bundle bundle = new Bundle();

			/* if voip is enabled and type is missedCall, create an info message about the missed call */
			if (Preferences.isVoipEnabled(ctx) && Integer.parseInt(type) == 7) {
				//if the same account is logged in on this device and it is currently online, do not create im message about the missed call
				UserDetails currentAccountDetails = VoipUtils.getCurrentAccountUserDetails(ctx);
				// For a missed call addressed to the account that is logged in and online, the
				// method returns before storing anything or sending a notification.
				if (currentAccountDetails != null && currentAccountDetails.userId.equals(receiver) && currentAccountDetails.currentlyOnline) return;

				try {			
					//get UserDetails
					UserDetails callerDetails = VoipUtils.getUserDetails(ctx, receiver);
					// If fetching details or inserting the info message throws, the error is
					// logged, push_type stays unset and the notification below is still sent.
					VoipUtils.insertVoipInfoMsgIntoDb(ctx, callerDetails, sender, true, ctx.getResources().getString(R.string.voip_missed_call));
					bundle.putInt("push_type", 7);
				}
				catch(Exception e) {
					LogUtils.e("There was a problem inserting the message into the DB", e);
				}
			}

			// The notification bundle carries the stripped sender and receiver, the message text
			// and the id, which may be null.
			bundle.putString("address", sender);
			bundle.putString("message", message);
			bundle.putString("receiver", receiverFull.replace("@m", ""));

			bundle.putString("id", id);
			// Only pushes with a non-empty id are stored. The id becomes the delivery_id column,
			// with the current time as timestamp and the sender as contact.
			if (!TextUtils.isEmpty(id)) {
				Uri result = insertMessage(ctx, System.currentTimeMillis(), id, MessageUtils.DEFAULT_MESSAGE_FLAGS, 0, 10000, 1, 0, message, null, sender, receiver);
				String resultMessage = "push message add to db" + result.toString();
				LogUtils.d(resultMessage);
			}
			LogUtils.d("sender=" + senderFull + " receiver=" + receiverFull + " id=" + id);
			MxitNotificationManager.sendNotification(bundle, ctx);
		}
	}

	/**
	 * Inserts one incoming message row for the account whose address equals to, under the contact
	 * from. Returns the inserted row's URI, or the accounts URI with "-1" appended when no account
	 * matches or anything throws.
	 */
	private static Uri insertMessage(Context context, long timestamp, String deliveryId, long flags, int messageEventState, int subsystem,
		int packetType, int fileCategory, String payload, byte[] parsed, String from, String to) {

		Uri accountsURI = UserContract.Accounts.CONTENT_URI;
		Uri uri;
		Cursor cursor = null;

		try {
			// Check if this account already exists. If it doesn't return a -1
			cursor = context.getContentResolver().query(accountsURI, Query.Accounts.getProjection(), Query.Accounts.ADDRESS + "=?",
				new String[] { to }, null);

			if (cursor != null && cursor.moveToFirst()) {
				long accountID = Query.Accounts.ID.getLong(cursor);
				LogUtils.d("accountID=" + accountID + " address=" + to);

				Uri messagesURI = UserContract.Messages.buildMessagesForContactUri(from, accountID);
				ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(messagesURI)
						.withValue("timestamp", timestamp)
						.withValue("delivery_id", deliveryId)
						.withValue("flags", flags)
						.withValue("state", messageEventState)
						.withValue("subsystem", subsystem)
						.withValue("packet_type", packetType)
						.withValue("tx_profile_id", from)
						.withValue("rx_profile_id", to)
						.withValue("is_sent", false)
						.withValue("message_event_state", MessageEventState.DELIVERY_SENDING.ordinal())
						.withValue("is_viewed", false);
                
				// file_category and payload are written only when payload is non-null; parsed is
				// likewise written only when given.
				if (payload != null) {
					builder.withValue("file_category", fileCategory);
					builder.withValue("payload", payload);
				}
				if (parsed != null) {
					builder.withValue("parsed", parsed);
				}
				batch.add(builder.build());
				// The batch holds a single insert, so providerResults[0] is that row.
				ContentProviderResult[] providerResults = context.getContentResolver().applyBatch("com.fenvevan.android.user", batch);
				uri = providerResults[0].uri;
			} else {
				uri = accountsURI.buildUpon().appendPath("-1").build();
			}
		} catch (Exception e) {
			uri = accountsURI.buildUpon().appendPath("-1").build();
		} finally {
			// Closed in finally so the cursor is released on the found, not-found and exception
			// paths alike.
			if (cursor != null) {
				cursor.close();
			}
		}
		return uri;
	}
}
