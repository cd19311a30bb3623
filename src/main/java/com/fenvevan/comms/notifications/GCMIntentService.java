package com.fenvevan.comms.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fenvevan.util.LogUtils;

/**
 * 
 * This intent service is called from the {@link GCMBroadcastReceiver}
 * <p>
 * Regular GCM messages are passed on to {@link GCMUtils#processMessageIntent(Intent, android.content.Context)}
 *
 */
public class GCMIntentService extends IntentService {

	/**
	 * GCM project sender id
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * IntentService runs intents one at a time on a worker thread, and the name labels that
	 * thread.
	 */
	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LogUtils.d("GCM handleIntent " + intent.getAction());
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
		Bundle extras = intent.getExtras();
		// An intent with no extras skips all type checks, but the wake lock is still released
		// below.
		if (!extras.isEmpty()) {

			String messageType = gcm.getMessageType(intent);
			LogUtils.d("GCM messageType " + messageType);

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Only MESSAGE_TYPE_MESSAGE reaches processMessageIntent; the other types end
				// here.
				GCMUtils.processMessageIntent(intent, this);
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}
}
