package com.fenvevan.comms.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.fenvevan.util.LogUtils;

/**
 * Receives GCM message intents and hands them to {@link com.fenvevan.comms.notifications.GCMIntentService}
 * while keeping the device awake.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	/**
	 * The component is set on the received intent itself, so the service gets the GCM extras plus
	 * the wake lock id that startWakefulService adds to that intent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = context.getPackageName();
		LogUtils.d("GCM Intent received package " + packageName + " intent " + intent.getAction());

		// Explicitly specify that GcmIntentService will handle the intent.
		ComponentName comp = new ComponentName(packageName, GCMIntentService.class.getName());

		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		// Marks the broadcast as handled once the service has been handed the intent.
		setResultCode(Activity.RESULT_OK);
	}

}
