package com.fenvevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenvevan.R;
import com.fenvevan.client.http.Country;
import com.fenvevan.client.protocol.client.Client;
import com.fenvevan.client.protocol.client.ClientConfig;
import com.fenvevan.client.protocol.client.ClientManager;
import com.fenvevan.client.protocol.packet.MXitSetExtProfileRequest;
import com.fenvevan.client.protocol.util.Encryption;
import com.fenvevan.comms.MxitService;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.activities.AddAccountActivity;
import com.fenvevan.ui.activities.LoginActivity;
import com.fenvevan.ui.activities.MainActivity;
import com.fenvevan.ui.activities.Screens;
import com.fenvevan.ui.fragments.AccountErrorFragment;
import com.fenvevan.ui.fragments.ContactsFragment;
import com.fenvevan.ui.fragments.ConversationsFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.http.HttpStandIns;
import standin.socket.SocketStandIn;

/**
 * The account jobs a user does through the screens, against the stand-ins: the HTTP services on the
 * activation address the app is built with (127.0.0.1:8099) and the messaging server their
 * register-client reply names. Each test starts as a fresh install: the first screen leads on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private static HttpStandIns http;
	private static SocketStandIn socket;
	private static int socketPort;

	private ServiceController<MxitService> service;
	private MainActivity main;

	@BeforeClass
	public static void startStandIns() throws Exception {
		socket = socketStandIn(0);
		socketPort = socket.getPort();
		http = HttpStandIns.start(8099, socket.getAddress());
	}

	@AfterClass
	public static void stopStandIns() {
		socket.stop();
		http.stop();
	}

	/** The messaging stand-in on this port, comparing passwords with the keys activation issued. */
	private static SocketStandIn socketStandIn(int port) throws Exception {
		SocketStandIn server = new SocketStandIn();
		server.setGateway((request, clientIp) -> http.gateway(request, clientIp));
		server.setClientKeys(code -> http.activation.clientKey(code));
		server.start(port);
		return server;
	}

	@Before
	public void startApp() {
		service = AppHost.bindService();
		main = AppHost.launch();
	}

	@After
	public void stopApp() throws Exception {
		service.destroy();
		// The logout is answered and the account row written before the next test's app starts.
		await("logged out", () -> !"ONLINE".equals(account("session_state")));
	}

	@Test(timeout = 60000)
	public void signUp() throws Exception {
		Activity wizard = started(main);
		tap(wizard, "Sign up");
		Activity register = started(wizard);
		choose(register, "South Africa");

		// The code the verification stand-in makes reaches the user as an SMS would: here, its log.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(new Tee(out, log), true));
		try {
			((EditText) register.findViewById(R.id.mobile_number_register)).setText("0821234567");
			tap(register, "Next");
			await("the code screen", () -> Screens.shown(register, "Verify") != null);
		} finally {
			System.setOut(out);
		}
		Matcher code = Pattern.compile("\\+27821234567: your verification code is (\\d{6})").matcher(log.toString("UTF-8"));
		assertTrue("no code in the log", code.find());
		((EditText) register.findViewById(R.id.OTP)).setText(code.group(1));
		tap(register, "Verify");
		await("the profile screen", () -> Screens.shown(register, "Finish") != null);

		((EditText) register.findViewById(R.id.first_name_profile)).setText("Thandi");
		((Spinner) register.findViewById(R.id.gender_spinner)).setSelection(2);
		register.findViewById(R.id.birthday_select_layout).performClick();
		AppHost.run(100);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1990, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tap(register, "Finish");
		await("the registration", register::isFinishing);

		returnResult(register, wizard);
		// The wizard goes on to find friends; its invite step ends with Finish.
		Activity friends = started(wizard);
		await("the invite step", () -> friends.isFinishing() || Screens.shown(friends, "Finish") != null);
		if (!friends.isFinishing()) {
			tap(friends, "Finish");
		}
		await("find friends ending", friends::isFinishing);
		returnResult(friends, wizard);
		assertLoggedIn(wizard);
	}

	@Test(timeout = 60000)
	public void logInWithAWrongPasswordFirst() throws Exception {
		otherDevice("254711000001", "secret1", null);
		Activity wizard = started(main);
		LoginActivity login = logIn(wizard, "254711000001", "Kenya", "wrong");
		await("the refusal", () -> ((EditText) login.findViewById(R.id.login_username)).getError() != null);
		((EditText) login.findViewById(R.id.login_password)).setText("secret1");
		tap(login, "Log in");
		await("the login", login::isFinishing);
		returnResult(login, wizard);
		assertLoggedIn(wizard);
		// The country picked on the login screen is the one the client was registered for.
		assertTrue(account("distribution_code").contains("-KE-"));
	}

	@Test(timeout = 60000)
	public void switchAccountsFromTheDrawer() throws Exception {
		loggedIn("anele", "secret1");
		String first = value(UserContract.CurrentAccount.CONTENT_URI, "account_id");

		// A second account, added as the settings add one.
		Intent add = new Intent(main, AddAccountActivity.class).putExtra("alternateAccountId", Long.parseLong(first));
		Activity second = Robolectric.buildActivity(AddAccountActivity.class, add).setup().get();
		LoginActivity login2 = logIn(second, "bongani", null, "secret2");
		await("the second login", login2::isFinishing);
		returnResult(login2, second);
		await("bongani online", () -> "bongani".equals(account("mxit_id")) && "ONLINE".equals(account("session_state")));

		main.getDrawerLayout().openDrawer(GravityCompat.START, false);
		AppHost.run(100);
		main.findViewById(R.id.show_accounts).performClick();
		await("the accounts in the drawer", () -> Screens.shown(main, "anele") != null);
		View row = Screens.shown(main, "anele");
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		await("anele online again", () -> "anele".equals(account("mxit_id")) && "ONLINE".equals(account("session_state")));
		await("the conversations", () -> content() instanceof ConversationsFragment);
	}

	@Test(timeout = 60000)
	public void reconnectWhenTheServerDropsTheConnection() throws Exception {
		loggedIn("lerato", "secret1");

		// Every state the account row is given, as it is written.
		List<String> states = Collections.synchronizedList(new ArrayList<String>());
		ContentObserver watch = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				states.add(account("session_state"));
			}
		};
		resolver().registerContentObserver(UserContract.Accounts.CONTENT_URI, true, watch);
		// The stand-in's stop drops every connection and frees the port at once, then waits for its threads.
		new Thread(socket::stop).start();
		restartSocketStandIn();
		await("offline, then online again", () -> states.contains("OFFLINE")
				&& states.lastIndexOf("ONLINE") > states.indexOf("OFFLINE") && "ONLINE".equals(account("session_state")), 30000);
		resolver().unregisterContentObserver(watch);

		// A longer drop uses up the retries: the main screen says so, and a tap on it connects again.
		socket.stop();
		String tapToTry = main.getString(R.string.max_reconnects_tap_try_again);
		await("the reconnects used up", () -> Screens.shown(main, tapToTry) != null, 30000);
		restartSocketStandIn();
		tap(main, tapToTry);
		await("online after the tap", () -> "ONLINE".equals(account("session_state")) && Screens.shown(main, tapToTry) == null
				&& !main.findViewById(R.id.main_connection_state).isShown());
	}

	private static void restartSocketStandIn() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			try {
				socket = socketStandIn(socketPort);
				return;
			} catch (Exception portStillTaken) {
				assertTrue("the port stays taken", System.currentTimeMillis() < end);
				Thread.sleep(10);
			}
		}
	}

	@Test(timeout = 60000)
	public void theErrorCardAfterThePasswordChangedElsewhere() throws Exception {
		loggedIn("sipho", "secret1");

		// The app is closed; on another device the user changes the password.
		service.destroy();
		otherDevice("sipho", "secret1", "secret2");

		// The app starts again and its stored password is refused.
		service = AppHost.bindService();
		main = AppHost.launch();
		await("the refusal", () -> "AUTH_FAILED".equals(account("offline_err_state")));
		tapInDrawer("Friends");
		await("the error card", () -> content() instanceof AccountErrorFragment
				&& main.findViewById(R.id.account_error_card).isShown());
		main.findViewById(R.id.account_error_card).performClick();
		LoginActivity retry = (LoginActivity) started(main);
		assertEquals("sipho", ((EditText) retry.findViewById(R.id.login_username)).getText().toString());
		((EditText) retry.findViewById(R.id.login_password)).setText("secret2");
		tap(retry, "Try again");
		await("the login", retry::isFinishing);
		await("online", () -> "ONLINE".equals(account("session_state")));
		tapInDrawer("Friends");
		await("the friends", () -> content() instanceof ContactsFragment);
	}

	// ==== the user's steps ====

	/** From the add-account wizard, the login screen: this id (and country), this password, Log in. */
	private LoginActivity logIn(Activity wizard, String id, String country, String password) throws Exception {
		tap(wizard, "I already have an account");
		LoginActivity login = (LoginActivity) started(wizard);
		EditText name = (EditText) login.findViewById(R.id.login_username);
		name.requestFocus();
		name.setText(id);
		login.findViewById(R.id.login_password).requestFocus();
		if (country != null) {
			choose(login, country);
		}
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		tap(login, "Log in");
		return login;
	}

	/** From the first screen, logs in with this id and password and comes back to the main screen, online. */
	private void loggedIn(String id, String password) throws Exception {
		Activity wizard = started(main);
		LoginActivity login = logIn(wizard, id, null, password);
		await("the login", login::isFinishing);
		returnResult(login, wizard);
		assertLoggedIn(wizard);
	}

	/** Picks this country in the screen's country list once it is filled. */
	private static void choose(Activity screen, String country) throws Exception {
		Spinner countries = (Spinner) screen.findViewById(R.id.county_code);
		await("the countries", () -> countries.getAdapter() != null && countries.getAdapter().getCount() > 1);
		for (int i = 0; i < countries.getAdapter().getCount(); i++) {
			if (country.equals(((Country) countries.getAdapter().getItem(i)).getName())) {
				countries.setSelection(i);
				AppHost.run(100);
				return;
			}
		}
		fail(country + " is not in the list");
	}

	/** The wizard closed with success and the main screen shows the account's conversations, online. */
	private void assertLoggedIn(Activity wizard) throws Exception {
		await("the wizard closing", wizard::isFinishing);
		returnResult(wizard, main);
		await("online", () -> "ONLINE".equals(account("session_state")));
		assertTrue(!main.isFinishing());
		await("the conversations", () -> content() instanceof ConversationsFragment);
	}

	/**
	 * Another device of the user: a client registered with activation logs in with this password
	 * (the server meets a new user so), sets the new password if one is given, and leaves.
	 */
	private static void otherDevice(String id, String password, String newPassword) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(http.baseUrl() + "registerclient").openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/json");
		post.getOutputStream().write(("{\"ClientType\":\"1\",\"ClientVersion\":\"7.0.0\",\"CountryCode\":\"ZA\","
				+ "\"DeviceManufacturer\":\"Nokia\",\"DeviceModel\":\"3310\",\"IsDigitallySigned\":true,"
				+ "\"LanguageCode\":\"en\",\"DeviceId\":\"other\"}").getBytes(StandardCharsets.UTF_8));
		JSONObject reply = new JSONObject(new Scanner(post.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		ClientConfig config = new ClientConfig();
		config.setMsisdn(id);
		config.setPassword(password);
		config.setClientId(reply.getString("ClientKey"));
		config.setDistributionCode(reply.getString("DistributionCode"));
		config.setProtocolVersion(74);
		config.setServerAddress("127.0.0.1");
		config.setServerPort(socketPort);
		ClientManager others = new ClientManager();
		others.start();
		Client client = others.createClient(config);
		assertTrue(client.login().join(5000));
		assertEquals(Client.SessionState.Online, client.getSessionState());
		if (newPassword != null) {
			MXitSetExtProfileRequest change = new MXitSetExtProfileRequest(74, id);
			change.setMsPassword(Encryption.encrypt(reply.getString("ClientKey"), newPassword));
			client.getTxChannel().write(change);
		}
		// The server answers in order, so the change is made once the logout is answered.
		assertTrue(client.logout().join(5000));
		client.disconnect();
		others.stop();
	}

	// ==== the host's part: screens started and their results handed back, as Android does ====

	private static Activity started(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
		Activity activity = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		AppHost.run(200);
		return activity;
	}

	/** Hands the closed screen's result to the one that started it. */
	private static void returnResult(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		AppHost.run(200);
	}

	private Fragment content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** A column of the current account (its row, profile and state). */
	private static String account(String column) {
		return value(UserContract.CurrentAccount.CONTENT_USER_URI, column);
	}

	private static String value(Uri uri, String column) {
		Cursor cursor = resolver().query(uri, new String[] {column}, null, null, null);
		try {
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void tapInDrawer(String label) {
		main.getDrawerLayout().openDrawer(GravityCompat.START, false);
		AppHost.run(100);
		Screens.tapRow(main, label);
		AppHost.run(100);
	}

	private static void tap(Activity activity, String text) throws Exception {
		await(text + " to tap", () -> Screens.shown(activity, text) != null && Screens.shown(activity, text).isEnabled());
		Screens.shown(activity, text).performClick();
		AppHost.run(100);
	}

	private static void await(String what, Callable<Boolean> condition) throws Exception {
		await(what, condition, 10000);
	}

	private static void await(String what, Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			AppHost.run(50);
			if (condition.call()) {
				return;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Writes to both streams. */
	private static final class Tee extends OutputStream {
		private final OutputStream a;
		private final OutputStream b;

		Tee(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public synchronized void write(int c) throws java.io.IOException {
			a.write(c);
			b.write(c);
		}

		@Override
		public synchronized void write(byte[] bytes, int off, int len) throws java.io.IOException {
			a.write(bytes, off, len);
			b.write(bytes, off, len);
		}
	}
}
