package com.fenvevan.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.fenvevan.client.protocol.util.Encryption;
import com.fenvevan.comms.MxitService;
import com.fenvevan.comms.RemoteConnection;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for the screens: MxitService bound as Android binds it, an account stored as the
 * login screen stores one, MainActivity launched from the launcher and its main looper run.
 */
public final class AppHost {

	private AppHost() {
	}

	/** Creates MxitService and hands its binder to every bindService on it. */
	public static RemoteConnection bindService() {
		Application app = RuntimeEnvironment.getApplication();
		// Every device has an ANDROID_ID; Robolectric's has none.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		MxitService service = Robolectric.setupService(MxitService.class);
		RemoteConnection binder = (RemoteConnection) service.onBind(new Intent(app, MxitService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MxitService.class),
				(android.os.IBinder) binder);
		return binder;
	}

	/**
	 * Stores the account of this id as login does (a profile, then the account row with the password
	 * encrypted by the client key, the messaging server on this machine) and switches to it.
	 */
	public static long storeAccount(RemoteConnection service, String mxitId) throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues profile = new ContentValues();
		profile.put("presence", 0);
		profile.put("country", "ZA");
		long profileId = Long.parseLong(
				resolver.insert(UserContract.Profiles.CONTENT_URI, profile).getPathSegments().get(1));
		ContentValues account = new ContentValues();
		account.put("mxit_id", mxitId);
		account.put("password", Encryption.encrypt("0123456789ABCDEF", "secret"));
		account.put("distribution_code", "DC");
		account.put("client_key", "0123456789ABCDEF");
		account.put("socket_connections", "127.0.0.1:9119;");
		account.put("profile_id", profileId);
		long accountId = Long.parseLong(
				resolver.insert(UserContract.Accounts.CONTENT_URI, account).getPathSegments().get(1));
		service.switchAccountTo(accountId);
		return accountId;
	}

	/** Launches MainActivity as the launcher does and runs its looper. */
	public static MainActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		run(500);
		return controller.get();
	}

	/** Runs the main looper for this long, while the loaders' and tasks' threads do their work. */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
