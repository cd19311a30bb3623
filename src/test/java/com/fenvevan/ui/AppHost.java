package com.fenvevan.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.fenvevan.client.protocol.util.Encryption;
import com.fenvevan.comms.MxitService;
import com.fenvevan.comms.RemoteConnection;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.activities.MainActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part for the screens: MxitService bound as Android binds it, an account stored as the
 * login screen stores one, MainActivity launched from the launcher and its main looper run.
 */
public final class AppHost {

	private AppHost() {
	}

	/**
	 * Creates MxitService and hands its binder to every bindService on it, as Android binds it. The
	 * device first gets what a phone has: a maker and a model, and shared storage mounted.
	 */
	public static ServiceController<MxitService> bindService() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowBuild.setManufacturer("Samsung");
		ShadowBuild.setModel("GT-I9505");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every device has an ANDROID_ID; Robolectric's has none.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		ServiceController<MxitService> service = Robolectric.buildService(MxitService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MxitService.class),
				service.get().onBind(null));
		return service;
	}

	/**
	 * Stores the account of this id as login does (a profile, then the account row with the password
	 * encrypted by the client key, the messaging server on this machine) and switches to it.
	 */
	public static long storeAccount(ServiceController<MxitService> service, String mxitId) throws Exception {
		ContentValues profile = new ContentValues();
		profile.put("presence", 0);
		profile.put("country", "ZA");
		long profileId = Long.parseLong(
				resolver().insert(UserContract.Profiles.CONTENT_URI, profile).getPathSegments().get(1));
		ContentValues account = new ContentValues();
		account.put("mxit_id", mxitId);
		account.put("password", Encryption.encrypt("0123456789ABCDEF", "secret"));
		account.put("distribution_code", "DC");
		account.put("client_key", "0123456789ABCDEF");
		account.put("socket_connections", "127.0.0.1:9119;");
		account.put("profile_id", profileId);
		long accountId = Long.parseLong(
				resolver().insert(UserContract.Accounts.CONTENT_URI, account).getPathSegments().get(1));
		((RemoteConnection) service.get().onBind(null)).switchAccountTo(accountId);
		return accountId;
	}

	/**
	 * Signs in as login leaves things: the account stored, its profile holding the address the server
	 * gave, and a roster of a friend, an app and a group, each with a message.
	 */
	public static long signIn() throws Exception {
		long accountId = storeAccount(bindService(), "27820000001");
		ContentValues me = new ContentValues();
		me.put("address", "me");
		me.put("display_name", "Thandi");
		resolver().update(UserContract.Profiles.CONTENT_URI, me, "_id=(SELECT profile_id FROM accounts WHERE _id=?)",
				new String[] { String.valueOf(accountId) });
		for (String[] contact : new String[][] { { "friend", "0", "Sipho" }, { "app", "8", "Dice" }, { "group", "27", "Team" } }) {
			ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			batch.add(ContentProviderOperation.newUpdate(UserContract.Profiles.buildProfileUri(contact[0]))
					.withValue("presence", 1).withValue("contact_type", Integer.valueOf(contact[1]))
					.withValue("default_display_name", contact[2]).build());
			batch.add(ContentProviderOperation.newUpdate(UserContract.Contacts.uriByAddress(contact[0], accountId))
					.withValue("name", contact[2]).withValue("sub_type", "66").withValue("deleted", false)
					.withValue("hidden", false).build());
			resolver().applyBatch("com.fenvevan.android.user", batch);
			ContentValues message = new ContentValues();
			message.put("timestamp", System.currentTimeMillis());
			message.put("delivery_id", "d-" + contact[0]);
			message.put("state", 3);
			message.put("subsystem", 10000);
			message.put("packet_type", 1);
			message.put("payload", "Hello from " + contact[2]);
			message.put("tx_profile_id", contact[0]);
			message.put("rx_profile_id", "me");
			message.put("is_sent", false);
			message.put("is_viewed", false);
			resolver().insert(UserContract.Messages.buildMessagesForContactUri(contact[0], accountId), message);
		}
		return accountId;
	}

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Launches MainActivity as the launcher does and runs its looper. */
	public static MainActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		run(500);
		return controller.get();
	}

	/**
	 * Runs the main looper for this long, its clock (animations, delayed posts) with it, while the
	 * loaders' and tasks' threads do their work.
	 */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
