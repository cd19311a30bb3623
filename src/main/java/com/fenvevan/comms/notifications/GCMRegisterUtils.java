/*
 * Obtains a GCM registration id off the main thread. On success it saves the id with the app
 * version and a 24-hour expiry in the per-address preferences that GCMUtils reads back, then
 * passes the id to the transport.
 */
package com.fenvevan.comms.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fenvevan.comms.Transport;
import com.fenvevan.compat.SharedPreferencesEditorCompat;
import com.fenvevan.util.LogUtils;

import java.io.IOException;

public class GCMRegisterUtils {
	
	public static final  String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Registers with GCM in the background, stores the registration id and hands it to the transport
	 *
	 */
	public static void registerBackground(final Transport transport, final Context context, final String address) {
		new AsyncTask<Context, Void, String>() {

			@Override
			protected String doInBackground(Context... params) {
				// Starts empty, so a failed register call returns "" and onPostExecute skips both
				// storage and the transport.
				String regId = "";
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

				try {
					regId = gcm.register(GCM_SENDER_ID);

				} catch (IOException ex) {
					ex.printStackTrace();
				}
				return regId;
			}

			@Override
			protected void onPostExecute(String regId) {
				// Runs on the main thread after doInBackground. The stored app version lets
				// GCMUtils.getRegistrationId discard this id after an app update.
				if(!TextUtils.isEmpty(regId)) {
					final SharedPreferences prefs = GCMUtils.getPrefs(context, address);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(GCMUtils.PROPERTY_REG_ID, regId);
					editor.putInt(GCMUtils.PROPERTY_APP_VERSION, GCMUtils.getAppVersion(context));
					// Now plus 86,400,000 ms; isRegistrationRequired reports true once this time
					// has passed.
					long expirationTime = System.currentTimeMillis() + GCMUtils.REGISTRATION_EXPIRTY_TIME_MS;

					editor.putLong(GCMUtils.PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
					SharedPreferencesEditorCompat.apply(editor);
					LogUtils.d("RegistrationId: " + regId);
					transport.setNotificationToken(regId);
				}
			}
		}.execute(context);		
	}
}
