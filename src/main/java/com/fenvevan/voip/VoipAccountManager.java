/*
 * Manages the signed-in user's VOIP account: it finds or creates the account on the server,
 * registers this device as an endpoint, gets a DID, stores the result in a content provider and
 * then sets up the softphone's SIP account. retrieveAccount searches by user id and hands off to
 * getOrCreateVoipAccount or createVoipAccount. From there, asynchronous listeners call
 * registerEndPoint and allocateDid until the account has both an endpoint and a DID, then call
 * storeToProvider and updateProfile. All steps share the singleton's fields (current user id,
 * retrieved account id, current account, the account map), so a later callback sees whatever an
 * earlier one left there. init must run before any network call because every request goes through
 * mTransport.
 */
package com.fenvevan.voip;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.fenvevan.client.http.packet.voip.VoipAllocateDIDRequest;
import com.fenvevan.client.http.packet.voip.VoipAllocateDIDResponse;
import com.fenvevan.client.http.packet.voip.VoipCreateAccountRequest;
import com.fenvevan.client.http.packet.voip.VoipCreateAccountResponse;
import com.fenvevan.client.http.packet.voip.VoipGetAccountRequest;
import com.fenvevan.client.http.packet.voip.VoipGetAccountResponse;
import com.fenvevan.client.http.packet.voip.VoipRegisterEndpointRequest;
import com.fenvevan.client.http.packet.voip.VoipRegisterEndpointResponse;
import com.fenvevan.client.http.packet.voip.VoipSearchAccountRequest;
import com.fenvevan.client.http.packet.voip.VoipSearchAccountResponse;
import com.fenvevan.client.http.packet.voip.entities.DidHolder;
import com.fenvevan.client.http.packet.voip.entities.VoipEndpoint;
import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.socket.packet.httpgateway.HttpGatewayResponse;
import com.fenvevan.client.utils.StringUtil;
import com.fenvevan.comms.ClientTransport;
import com.fenvevan.comms.builder.UpdateProfileBuilder;
import com.fenvevan.comms.future.GenericFuture;
import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.LooperUtils;
import com.fenvevan.util.PhoneUtils;
import com.fenvevan.util.VoipUtils;
import com.fenvevan.voip.model.UserDetails;

import cz.dorvezo.ali.XML;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Single shared instance reached through getInstance(); the network callbacks write its fields
 * back through that instance, so every step of the account chain works on the same state.
 */
public class VoipAccountManager {
	public static final String BASE_URL = "http://api.softphone.example/";
	/**
	 * Known accounts keyed by user or account name; it is filled from the provider in
	 * loadFromProvider, updated by the server callbacks and written back by storeToProvider.
	 */
	private ConcurrentHashMap<String, VoipAccount> voipAccounts = new ConcurrentHashMap<String, VoipAccount>();
	private String currentlyLoggedInUserId;
	/**
	 * Server-side account id set by a successful search or create; when it is empty,
	 * getOrCreateVoipAccount creates a new account instead of fetching one.
	 */
	private String retrievedAccountId;
	/**
	 * Account of the signed-in user; when it is null, the public methods that need it first try to
	 * reload it from the provider.
	 */
	private VoipAccount currentlyLoggedInUserVoipAccount;
	private ClientTransport mTransport;
	private Context mContext;
	private static VoipAccountManager INSTANCE;
	/**
	 * HTTP status the create call returns when the account type allows no more VOIP accounts.
	 */
	private final static int VOIP_ACCOUNT_CREATION_FORBIDDEN_DUE_TO_ACCOUNT_LIMITATION = 403;

	/**
	 * Creates the instance on first use and returns the same one afterwards.
	 */
	public static VoipAccountManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new VoipAccountManager();
		}
		return INSTANCE;
	}

	/**
	 * Must be called before any method that sends requests, since it supplies the transport and
	 * the user id those requests carry.
	 */
	public void init(Context context, ClientTransport transport) {
		LogUtils.d("VOIP: initializing VoipAccountManager");
		mContext = context;
		mTransport = transport;
		currentlyLoggedInUserId = transport.getAccount().getUserId();
		// Drops a cached account that belongs to a different user, for example after switching
		// login, so the next call reloads the right one from the provider.
		if ((currentlyLoggedInUserVoipAccount != null) && (!currentlyLoggedInUserVoipAccount.getAccountName().equals(currentlyLoggedInUserId))) {
			currentlyLoggedInUserVoipAccount = null;
		}
	}

	public String getCurrentlyLoggedInUserId() {
		return currentlyLoggedInUserId;
	}

	/**
	 * Opens SIP registration for the current account when there is an account, the softphone is
	 * not yet registered, the user has an endpoint and the account name matches the user id; any
	 * failed check only logs and returns.
	 */
	public void createSipChannel(Context context) {
		if (currentlyLoggedInUserVoipAccount == null) {
			loadFromProvider(context);
		}

		if (currentlyLoggedInUserVoipAccount == null) {
			LogUtils.e("VOIP: Error - can't create a sip channel for a non-existing voip account");
		} else {
			// Asks the softphone library for its registration state, so an already registered
			// client is not registered twice.
			RegistrationState registrationState = Instance.Registration.getRegistrationState(null);
			if (registrationState.equals(RegistrationState.Registered)) {
				LogUtils.w("VOIP: should do not do a REGISTER request if already registered");
			} else {
				// The SIP password comes from the endpoint that belongs to this user, so without
				// one there are no credentials and the method stops.
				final VoipEndpoint endpoint = VoipUtils.getEndPointBelongingToUser(currentlyLoggedInUserId, currentlyLoggedInUserVoipAccount.getEndpoints());
				if (endpoint == null) {
					LogUtils.e("VOIP: Trying to REGISTER without an endpoint. Aborting...");
				} else {
					if (!currentlyLoggedInUserVoipAccount.getAccountName().equals(currentlyLoggedInUserId)) {
						LogUtils.e("VOIP: Trying to do a REGISTER request for the wrong user. Aborting...");
					} else {
						LogUtils.d("VOIP: Creating sip channel for user: " + currentlyLoggedInUserVoipAccount.getAccountName());
						// The softphone calls and the account save are posted to the UI thread
						// rather than run on the caller's thread.
						LooperUtils.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The library is told the app is in the foreground and active
								// before the account is saved.
								Instance.System.applicationWillEnterForeground();
								Instance.System.applicationDidBecomeActive();

								// The account id is the user id; closeSipChannel relies on this to
								// disable the same entry later.
								XML account = XML.create("account");
								account.setAttribute("id", currentlyLoggedInUserId);
								account.setAttribute("type", "sip");

								account.setChildValue("username", currentlyLoggedInUserId);
								account.setChildValue("host", "lb.sa.softphone.example");
								account.setChildValue("password", endpoint.getSipPassword());

								// codec settings
								account.setChildValue("codecOrder", "105,106");
								account.setChildValue("codecOrder3G", "105,106");

								// Call settings
								account.setChildValue("allowMessage", "0");
								account.setChildValue("dtmfAll", "0");
								account.setChildValue("dtmfOrder", "rfc2833,audio");
								account.setChildValue("forcePtime", "0");
								account.setChildValue("forcePtime3G", "0");
								account.setChildValue("forceRegistration", "0");
								account.setChildValue("honorFirstCodec", "0");
								account.setChildValue("honorFirstCodec3G", "0");
								account.setChildValue("incomingDisabled", "0");
								account.setChildValue("keepAwake", "0");
								account.setChildValue("natTraversal", "off");
								// Packet time is set to 20 for both Wi-Fi and 3G, and the RTP
								// ports span 1025 to 65535.
								account.setChildValue("ptime", "20");
								account.setChildValue("ptime3G", "20");
								account.setChildValue("rtpPortRangeStart", "1025");
								account.setChildValue("rtpPortRangeEnd", "65535");
								account.setChildValue("sendAudioBack", "0");
								account.setChildValue("userDisplayName", "");

								// Registration settings
								account.setChildValue("expires", "600");
								account.setChildValue("keepAlive", "1");
								account.setChildValue("keepAlivePeriod", "30");
								account.setChildValue("pushMethod", "off");
								account.setChildValue("transport", "udp");

								// The library's result string is only logged; a failed save has no
								// other effect here.
								String result = Instance.Registration.saveAccount(account, true);
								LogUtils.d("SOFTPHONE: result of saveAccount(): " + result);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Disables the softphone account whose id equals the current user id by saving an account
	 * entry with disabled set to 1. It reads the id through the singleton because the method is
	 * static.
	 */
	public static void closeSipChannel() {
		LogUtils.d("VOIP: About to close the sip connection");
		String id = getInstance().getCurrentlyLoggedInUserId();
		XML accounts = XML.create("account");
		accounts.setAttribute("id", id);
		accounts.setAttribute("disabled", "1");
		Instance.Registration.saveAccount(accounts);
	}

	/**
	 * Loads and stores VOIP users from the database.
	 */
	private void loadFromProvider(Context context) {
		// A null context does nothing, so the current account stays null.
		if (context != null) {
			Cursor cursor = null;
			try {
				LogUtils.d("VOIP: Loading voip account details from DB");
				cursor = context.getContentResolver().query(UserContract.VoipAccountInfo.CONTENT_URI, Query.VoipAccountsInfo.getProjection(), null, null, null);
				if (cursor != null) {
					// The map is cleared only when the query returns rows, so an empty table
					// leaves the accounts already in memory in place.
					if (cursor.moveToFirst()) {
						voipAccounts.clear();
						do {
							VoipAccount user = new VoipAccount(cursor);
							// Rows are keyed by account name, so if two rows share a name the
							// later one wins.
							voipAccounts.put(user.getAccountName(), user);
						} while (cursor.moveToNext());
					}

					LogUtils.d("VOIP: Account details loaded from DB:");
					Collection<VoipAccount> accounts = voipAccounts.values();
					for (VoipAccount acc : accounts) {
						LogUtils.d("VOIP: Found account for user " + acc.getAccountName() + " with DID " + (acc.hasDid() ? acc.getDidHolders().firstElement().getDid() : ""));
					}

					if (!voipAccounts.isEmpty()) {
						// Read before the user id is overwritten below; an empty id means init has
						// not set a user, and the profile update is then skipped.
						boolean userMightNotBeOnline = TextUtils.isEmpty(currentlyLoggedInUserId);
						UserDetails userDetails = VoipUtils.getCurrentAccountUserDetails(context);
						// The current user and account are taken from the stored account details;
						// the account is null if no row matches that user.
						currentlyLoggedInUserId = userDetails.userId;
						currentlyLoggedInUserVoipAccount = voipAccounts.get(currentlyLoggedInUserId);
						LogUtils.d("VOIP: Finished setting current account for user " + currentlyLoggedInUserId);

						if (userDetails.currentlyOnline && !userMightNotBeOnline) {
							//user is currently online so set their VOIP details.
							RequestFuture f = new UpdateProfileBuilder().setVoipDid(currentlyLoggedInUserVoipAccount.hasDid() ? currentlyLoggedInUserVoipAccount.getDidHolders().firstElement().getDid() : "").setVoipEnabled(true).sendRequest(mTransport);
							// Sends the first DID (or an empty string) with VOIP enabled to the
							// user's profile; the listener only logs the outcome.
							f.addListener(new ClientFutureListener() {

								@Override
								public void operationComplete(ClientFuture future) {
									if (currentlyLoggedInUserVoipAccount.hasDid()) {
										LogUtils.d("Profile successfully updated with VOIP DID: " + currentlyLoggedInUserVoipAccount.getDidHolders().firstElement().getDid());
									} else {
										LogUtils.e("Couldn't allocate a did succesffully for user " + currentlyLoggedInUserId);
									}
								}

								@Override
								public void exceptionCaught(ClientFuture future, Throwable cause) {
									LogUtils.e("VoipAccountManager: Error in updating user profile", cause);
								}
							});
						}
					}
				}
			} catch (Exception ex) {
				// Any failure during loading is logged; the finally block still closes the cursor.
				LogUtils.e(ex);
			} finally {
				if ((cursor != null) && (!cursor.isClosed())) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Stores the known VOIP accounts to the database.
	 * 
	 * @param context
	 *            the <code>Context</code> used to access the database.
	 */
	public void storeToProvider(Context context) {
		try {
			// A value of -1 means there is no current account id, and nothing is written.
			int currentAccountId = VoipUtils.getCurrentAccountId(context);
			if (currentAccountId != -1) {
				final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				LogUtils.d("VOIP: Storing voip account information in DB");
				// delete old rows.
				Cursor cursor = null;
				try {
					cursor = context.getContentResolver().query(UserContract.VoipAccountInfo.CONTENT_URI, Query.VoipAccountsInfo.getProjection(), null, null, null);
					// Rows of the current account are deleted only when the table has any rows;
					// rows belonging to other accounts are left alone.
					if ((cursor != null) && (cursor.getCount() > 0)) {
						context.getContentResolver().delete(UserContract.VoipAccountInfo.uriByAccountId(currentAccountId), null, null);
					}
				} catch (Exception ex) {
					LogUtils.e(ex);
				} finally {
					if ((cursor != null) && (!cursor.isClosed())) {
						cursor.close();
					}
				}

				// One insert is built for each account in the map, so the stored rows mirror the
				// map after the delete above.
				Collection<VoipAccount> accounts = voipAccounts.values();
				for (VoipAccount account : accounts) {
					// create otm entry for user details
					ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(UserContract.VoipAccountInfo.CONTENT_URI);
					operation.withValue("user_id", account.getAccountName());
					operation.withValue("account_id", currentAccountId);
					// Only the first DID is stored, or an empty string when there is none.
					operation.withValue("did", account.hasDid() ? account.getDidHolders().elementAt(0).getDid() : "");
					operation.withValue("voice_mail_pin", "");
					operation.withValue("voice_mail_email", "");
					// Endpoint fields come from the first endpoint in the array, not from the
					// current endpoint. Every stored account needs at least one endpoint;
					// otherwise the indexing throws, the outer catch logs it and the batch is not
					// applied.
					operation.withValue("device", account.getEndpoints()[0].getDevice());
					operation.withValue("imei", account.getEndpoints()[0].getImei());
					operation.withValue("imsi", account.getEndpoints()[0].getImsi());
					operation.withValue("client_ip", account.getEndpoints()[0].getLocation().getClientIp());
					operation.withValue("country_code", account.getEndpoints()[0].getLocation().getCountryCode());
					operation.withValue("os", account.getEndpoints()[0].getOs());
					operation.withValue("sip_password", account.getEndpoints()[0].getSipPassword());
					operation.withValue("sip_address", account.getEndpoints()[0].getSipServerAddress());
					operation.withValue("sip_port", account.getEndpoints()[0].getSipServerPort());
					operation.withValue("turn_password", account.getEndpoints()[0].getTurnServerPassword());
					operation.withValue("turn_address", account.getEndpoints()[0].getTurnServerAddress());
					operation.withValue("turn_port", account.getEndpoints()[0].getTurnServerPort());
					operation.withValue("ttl", account.getEndpoints()[0].getTtl());
					// The expiry timestamp is stored as a string.
					operation.withValue("expiry_timestamp", String.valueOf(account.getEndpoints()[0].getExpiryTimestamp()));
					operation.withValue("voip_account_id", account.getAccountId());
					operation.withValue("voip_account_version", account.getAccountVersion());

					ops.add(operation.build());
					LogUtils.d("VOIP: Added account info for user " + account.getAccountName());
				}

				// All inserts are applied together in one batch against the user provider's
				// authority.
				context.getContentResolver().applyBatch("com.fenvevan.android.user", ops);
			} else {
				LogUtils.e("Could not get the current account id.");
			}
		} catch (Exception ex) {
			LogUtils.e("VOIP: Error in saving voip accounts to DB", ex);
		}
	}

	/**
	 * Publishes the current account's first DID (or an empty string) with VOIP enabled to the
	 * user's profile. The current account must be non-null, and the listener only logs the result.
	 */
	public void updateProfile() {
		RequestFuture f = new UpdateProfileBuilder().setVoipDid(currentlyLoggedInUserVoipAccount.hasDid() ? currentlyLoggedInUserVoipAccount.getDidHolders().firstElement().getDid() : "").setVoipEnabled(true).sendRequest(mTransport);
		LogUtils.d("Sending set extended profile request: " + f.getRequest().toString());
		f.addListener(new ClientFutureListener() {

			@Override
			public void operationComplete(ClientFuture future) {
				LogUtils.d(future.toString());
				LogUtils.d("Profile successfully updated with VOIP enabled and a DID of " + (currentlyLoggedInUserVoipAccount.hasDid() ? currentlyLoggedInUserVoipAccount.getDidHolders().firstElement().getDid() : ""));
			}

			@Override
			public void exceptionCaught(ClientFuture future, Throwable cause) {
				LogUtils.e("VoipAccountManager: Error in updating user profile", cause);
			}
		});
	}

	/**
	 * Asks the server to create an account for the current user with the device's country code.
	 * The result is handled in the listener, so the value returned is the field as it stands when
	 * this method returns, not the account built from the response.
	 */
	public VoipAccount createVoipAccount() {
		final String countryCode = PhoneUtils.getCountryCode();
		LogUtils.d("VOIP: Creating account for user " + currentlyLoggedInUserId);
		final GenericFuture future = mTransport.sendVoipPacket(new VoipCreateAccountRequest(BASE_URL, currentlyLoggedInUserId, null, null, countryCode));
		future.addListener(new ClientFutureListener() {
			@Override
			public void operationComplete(ClientFuture f) {
				// Failed futures are not handled here; only exceptionCaught logs transport errors.
				if (future.isSucceeded()) {
					VoipCreateAccountResponse response = (VoipCreateAccountResponse) ((HttpGatewayResponse) future.getResponse()).genericResponse;
					final int status = response.getHttpStatusCode();
					// Only the listed statuses are handled, and every status except 200 just logs;
					// any other status is ignored.
					switch (status) {
						case 200:
							//create account was successful 
							final VoipAccount account = new VoipAccount(response.getAccountName(), response.getDids(), response.getVoicemailPin(), response.getVoicemailEmail(), null, null, response.getAccountId(), response.getEtag());

							// The new account has no endpoints yet (null endpoints and current
							// endpoint), so registration follows at once.
							VoipAccountManager.getInstance().currentlyLoggedInUserVoipAccount = account;
							LogUtils.d("VOIP: Successfully created account for user " + VoipAccountManager.getInstance().currentlyLoggedInUserId);
							// Keeping the id lets a later getOrCreateVoipAccount fetch this
							// account instead of creating another.
							retrievedAccountId = response.getAccountId();
							// Registering the endpoint goes on to allocateDid, because a new
							// account that has no DID takes that branch in the registration
							// callback.
							VoipAccountManager.getInstance().registerEndPoint();
							break;
						case 400:
							//invalid VOIP request
							LogUtils.d("VOIP: Error in creating account. Invalid Request");
							break;
						case 404:
							//account alrady exists. use another method to rtrieve the account
							LogUtils.d("VOIP: Error in creating account. Account already exists");
							break;
						case VOIP_ACCOUNT_CREATION_FORBIDDEN_DUE_TO_ACCOUNT_LIMITATION:
							//not allowed to create more accounts due to a limitation on the type of account.
							LogUtils.d("VOIP: Could not create account due to account limitation");
							break;
						case 412:
							//etag out of sync
							LogUtils.d("VOIP: Error in creating account. Update conflict");
							break;
						case 500:
							//general error
							LogUtils.d("VOIP: Error in creating account. General error");
							break;
					}
				}
			}

			@Override
			public void exceptionCaught(ClientFuture f, Throwable cause) {
				LogUtils.d("VOIP: Error in creating voip account", cause);
			}
		});
		return currentlyLoggedInUserVoipAccount;
	}

	/**
	 * Entry point of the account chain: searches the server for the current user's account and
	 * branches on the status code.
	 */
	public void retrieveAccount() {
		LogUtils.d("VOIP: Searching for an account for user " + currentlyLoggedInUserId);

		final GenericFuture future = mTransport.sendVoipPacket(new VoipSearchAccountRequest(BASE_URL, currentlyLoggedInUserId));
		future.addListener(new ClientFutureListener() {
			@Override
			public void operationComplete(ClientFuture f) {
				if (future.isSucceeded()) {
					VoipSearchAccountResponse response = (VoipSearchAccountResponse) ((HttpGatewayResponse) future.getResponse()).genericResponse;
					final int status = response.getHttpStatusCode();
					switch (status) {
						// Found: the account id is kept, and the full account is fetched without
						// opening a SIP channel afterwards.
						case 200:
							//Search operation returned successfully and an account is found.
							retrievedAccountId = response.getAccountId();
							LogUtils.d("VOIP: Search completed successfully " + VoipAccountManager.getInstance().currentlyLoggedInUserId + " with account id " + retrievedAccountId);
							VoipAccountManager.getInstance().getOrCreateVoipAccount();
							break;
						// No account exists, so one is created.
						case 404:
							//no voip account exists for the current user create a new one.
							LogUtils.d("VOIP: Account for user " + VoipAccountManager.getInstance().currentlyLoggedInUserId + " does not exist");
							VoipAccountManager.getInstance().createVoipAccount();
							break;
						// 400, 412 and 500 fall through to the same log line and end the chain.
						case 400:
							//invalid VOIP request
						case 412:
							//etag out of sync
						case 500:
							//general error
							LogUtils.d("VOIP: Error in retrieving account for user " + VoipAccountManager.getInstance().currentlyLoggedInUserId);
							break;
					}
				}
			}

			// Transport failures of the search end here with no log and no follow-up.
			@Override
			public void exceptionCaught(ClientFuture clientFuture, Throwable cause) {
			}
		});
	}

	/**
	 * Fetches the account by retrievedAccountId and decides the next step from its state. When no
	 * id is known it creates an account instead. The flag says whether to open the SIP channel
	 * once the account is ready.
	 */
	public void getOrCreateVoipAccount(final boolean createSipConnection) {
		if (StringUtil.isNullOrEmpty(retrievedAccountId)) {
			createVoipAccount();
		} else {
			LogUtils.d("VOIP: Getting the account for user " + currentlyLoggedInUserId + " with account id " + retrievedAccountId);
			final GenericFuture future = mTransport.sendVoipPacket(new VoipGetAccountRequest(BASE_URL, retrievedAccountId));
			future.addListener(new ClientFutureListener() {
				@Override
				public void operationComplete(ClientFuture f) {
					if (future.isSucceeded()) {
						VoipGetAccountResponse response = (VoipGetAccountResponse) ((HttpGatewayResponse) future.getResponse()).genericResponse;
						final int status = response.getHttpStatusCode();
						switch (status) {
							case 200:
								/*
								 * Fetching an account details was successful. check it's state.
								 */
								final String imei = PhoneUtils.getUniqueDeviceId(mContext);
								// Picks, from the fetched endpoints, the one that belongs to the
								// current user.
								VoipEndpoint currentEndPoint = VoipUtils.getEndPointBelongingToUser(currentlyLoggedInUserId, response.getEndpoints());
								// True only when that endpoint exists and its IMEI differs from
								// this device's unique id; with no endpoint at all it is false.
								final boolean existingAccountRetrievedOnDifferentDevice = (currentEndPoint != null) && (!currentEndPoint.getImei().equals(imei));
								// Rebuilt from the response, including all endpoints and the
								// user's endpoint, so the cached account now carries the server's
								// latest version tag.
								final VoipAccount acc = new VoipAccount(response.getAccountName(), response.getDids(), response.getVoicemailPin(), response.getVoicemailEmail(), response.getEndpoints(), currentEndPoint, response.getAccountId(), response.getEtag());

								VoipAccountManager.getInstance().currentlyLoggedInUserVoipAccount = acc;
								LogUtils.d("VOIP: Account was fetched. ETAG = " + response.getEtag());

								// Keyed by user id here, while loadFromProvider keys by account
								// name.
								voipAccounts.put(currentlyLoggedInUserId, currentlyLoggedInUserVoipAccount);
								// An account that can take calls needs a new endpoint only when it
								// was fetched on another device or its endpoint has expired.
								// Otherwise it is stored and published, and the SIP channel is
								// opened if requested. An account that cannot take calls gets a
								// DID if it already has endpoints, and an endpoint registration if
								// it does not.
								if (VoipAccountManager.getInstance().currentlyLoggedInUserVoipAccount.isAccountAbleToReceiveVoipCalls()) {
									LogUtils.d("VOIP: Successfully retrieved account for user " + VoipAccountManager.getInstance().currentlyLoggedInUserId + ": DID: " + (currentlyLoggedInUserVoipAccount.hasDid() ? VoipAccountManager.getInstance().currentlyLoggedInUserVoipAccount.getDidHolders().elementAt(0).getDid() : ""));

									//When logging in for the first time on a new device, there will be no account details stored on the device.
									//Retrieve the account and endpoint details but register a new endpoint.
									if (existingAccountRetrievedOnDifferentDevice) {
										LogUtils.d("VOIP: This account was added on a different device than previously used. Re-register an endpoint");
										// This call does not pass the SIP flag, so no channel is
										// opened after this registration.
										registerEndPoint();
									} else if (shouldRegisterNewEndpoint(mContext)) {
										//this account's endpoint expired, register a new endpoint
										LogUtils.d("VOIP: This account's endpoint has expired, register a new endpoint");
										// Passes the flag on, so the channel opens once the new
										// endpoint is registered.
										registerEndPoint(mContext, createSipConnection);
									} else {
										storeToProvider(mContext);
										updateProfile();
										if (createSipConnection) {
											createSipChannel(mContext);
										}
									}
								} else if (VoipAccountManager.getInstance().currentlyLoggedInUserVoipAccount.hasEndpoints()) {
									VoipAccountManager.getInstance().allocateDid();
								} else {
									//No account details and no endpoint details. Just register a new endpoint.
									VoipAccountManager.getInstance().registerEndPoint();
								}
								break;
							// Account missing on the server: create a new one.
							case 404:
								//account does not exist, create a new one.
								LogUtils.d("VOIP: Account for user " + VoipAccountManager.getInstance().currentlyLoggedInUserId + " does not exist");
								VoipAccountManager.getInstance().createVoipAccount();
								break;
							case 400:
								//invalid VOIP request
							case 412:
								//etag out of sync
							case 500:
								//general error
								LogUtils.d("VOIP: Error in retrieving account for user " + VoipAccountManager.getInstance().currentlyLoggedInUserId);
								break;
						}
					}
				}

				@Override
				public void exceptionCaught(ClientFuture future, Throwable cause) {
					LogUtils.d("VOIP: Error in getting account", cause);
				}
			});
		}
	}

	/**
	 * Same as the one-argument overload with no SIP channel afterwards.
	 */
	public void getOrCreateVoipAccount() {
		getOrCreateVoipAccount(false);
	}

	/**
	 * Requests a DID, sending the account version as the match value; a stale version comes back
	 * as 412, or as 500 with an inner 409.
	 */
	public void allocateDid() {
		LogUtils.d("VOIP: allocating did for user " + currentlyLoggedInUserId + " with IFMATCH " + currentlyLoggedInUserVoipAccount.getAccountVersion());
		final GenericFuture future = mTransport.sendVoipPacket(new VoipAllocateDIDRequest(BASE_URL, currentlyLoggedInUserVoipAccount.getAccountId(), currentlyLoggedInUserVoipAccount.getAccountVersion(), currentlyLoggedInUserId));
		future.addListener(new ClientFutureListener() {

			@Override
			public void operationComplete(ClientFuture f) {
				VoipAllocateDIDResponse response = (VoipAllocateDIDResponse) ((HttpGatewayResponse) future.getResponse()).genericResponse;
				final int status = response.getHttpStatusCode();
				switch (status) {
					case 200:
						//method success. store the newly allocated did.
						/*
						 * Only store the allocated DID if there is still a current account.
						 */
						if (currentlyLoggedInUserVoipAccount != null) {
							// The account's DIDs are replaced by a single-element vector holding
							// the new DID, then the account is stored and the profile updated.
							final Vector<DidHolder> didHolderVector = new Vector<DidHolder>(1);
							didHolderVector.add(response.getDidHolder());
							currentlyLoggedInUserVoipAccount.setDidHolders(didHolderVector);
							voipAccounts.put(currentlyLoggedInUserId, currentlyLoggedInUserVoipAccount);
							storeToProvider(mContext);
							LogUtils.d("VOIP: Successfully allocated did + " + didHolderVector.elementAt(0).getDid() + " for user " + currentlyLoggedInUserId);

							updateProfile();

							// Stores the account a second time when it can now take calls.
							if (currentlyLoggedInUserVoipAccount.isAccountAbleToReceiveVoipCalls()) {
								storeToProvider(mContext);
							}
						}
						break;
					case 400:
						//invalid VOIP request
						LogUtils.d("VOIP: Error in allocating DID. Invalid Request");
						break;
					case 404:
						//account does not exist
						LogUtils.d("VOIP: Error in allocating DID. Account does not exist");
						break;
					case 412:
						//etag out of sync
						LogUtils.d("VOIP: Error in allocating DID. Update conflict");
						// The version was stale: refetching the account reloads it and runs the
						// state branching again.
						getOrCreateVoipAccount();
						break;
					case 500:
						//general error
						LogUtils.d("VOIP: Error in allocating DID. General error");
						// Among general errors, only an inner status of 409 triggers a reload;
						// other 500s are only logged.
						if (response.getStatus() == 409) {
							LogUtils.d("VOIP: Account must be reloaded");
							getOrCreateVoipAccount();
						}
						break;
				}
			}

			@Override
			public void exceptionCaught(ClientFuture future, Throwable cause) {
				LogUtils.d("VOIP: Error in allocating did", cause);
			}
		});
	}

	/**
	 * Uses the context given to init and does not open a SIP channel afterwards.
	 */
	public void registerEndPoint() {
		registerEndPoint(mContext, false);
	}

	/**
	 * Registers this device as an endpoint of the current account, then either finishes the setup
	 * or, if there is no DID yet, allocates one.
	 */
	public void registerEndPoint(final Context context, final boolean createSipChannelAfterRegistered) {
		if (currentlyLoggedInUserVoipAccount == null) {
			loadFromProvider(context);
		}

		// With no account even after loading, an error is reported through the application object,
		// which must be a SipManager, and the method returns.
		if (currentlyLoggedInUserVoipAccount == null) {
			((SipManager) context.getApplicationContext()).onCallError("", 7);
			return;
		}

		LogUtils.d("Registering end point for user " + currentlyLoggedInUserId + " with IFMATCH " + currentlyLoggedInUserVoipAccount.getAccountVersion());
		final String uniqueDeviceId = PhoneUtils.getUniqueDeviceId(context);
		final String imsi = PhoneUtils.getImsi(context);
		// The IMSI is sent in the IMEI field when available; otherwise the unique device id is
		// used, and that id is also sent on its own.
		final String imei = TextUtils.isEmpty(imsi) ? uniqueDeviceId : imsi;
		final String deviceBrand = PhoneUtils.getDeviceBrand() + "/" + PhoneUtils.getDeviceModel();
		final String os = PhoneUtils.getFullOsName();
		final String countryCode = PhoneUtils.getCountryCode();

		// The account version is sent so the server can reject a stale account with 412 or 409.
		final GenericFuture future = mTransport.sendVoipPacket(new VoipRegisterEndpointRequest(BASE_URL, currentlyLoggedInUserVoipAccount.getAccountId(), currentlyLoggedInUserId, imei, uniqueDeviceId, deviceBrand, os, countryCode, currentlyLoggedInUserVoipAccount.getAccountVersion()));
		future.addListener(new ClientFutureListener() {

			@Override
			public void operationComplete(ClientFuture f) {
				VoipRegisterEndpointResponse response = (VoipRegisterEndpointResponse) ((HttpGatewayResponse) future.getResponse()).genericResponse;
				final int status = response.getHttpStatusCode();
				switch (status) {
					case 200:
						//method success. Update the local DB
						VoipEndpoint[] eps = response.getEndpoints();
						// The current account is checked again because it may have been cleared,
						// for example by init, before the response arrived.
						if (currentlyLoggedInUserVoipAccount != null) {
							currentlyLoggedInUserVoipAccount.setEndpoints(eps);
							// The user's current endpoint is chosen again from the server's new
							// endpoint list.
							currentlyLoggedInUserVoipAccount.setCurrentEndpoint(VoipUtils.getEndPointBelongingToUser(currentlyLoggedInUserId, currentlyLoggedInUserVoipAccount.getEndpoints()));
							LogUtils.d("VOIP: Successfully registered endpoint for user " + VoipAccountManager.getInstance().currentlyLoggedInUserId);
							// With a DID present the account is persisted and, if it can take
							// calls, published. The SIP channel then opens when requested. Without
							// a DID, allocateDid finishes the setup.
							if ((currentlyLoggedInUserVoipAccount.getDidHolders() != null) && (!currentlyLoggedInUserVoipAccount.getDidHolders().isEmpty())) {
								voipAccounts.remove(currentlyLoggedInUserId);
								voipAccounts.put(currentlyLoggedInUserId, currentlyLoggedInUserVoipAccount);
								storeToProvider(context);

								if ((currentlyLoggedInUserVoipAccount != null) && (currentlyLoggedInUserVoipAccount.isAccountAbleToReceiveVoipCalls())) {
									updateProfile();

									if (createSipChannelAfterRegistered) {
										LogUtils.d("VOIP: Registered endpoint after it expired. Opening sip channel now");
										createSipChannel(context);
									}

								}
							} else {
								VoipAccountManager.getInstance().allocateDid();
							}
						}

						break;
					case 400:
						//invalid VOIP request
						LogUtils.d("VOIP: Error in registering endpoint. Invalid Request");
						break;
					case 404:
						//account alrady exists. use another method to rtrieve the account
						LogUtils.d("VOIP: Error in registering endpoint. Account already exists");
						break;
					case 412:
						//etag out of sync
						LogUtils.d("VOIP: Error in registering endpoint. Update conflict");
						// A version conflict refetches the account and keeps the SIP flag, so the
						// channel can still be opened at the end.
						getOrCreateVoipAccount(createSipChannelAfterRegistered);
						break;
					case 500:
						//general error
						LogUtils.d("VOIP: Error in registering endpoint. General error");
						// Inner statuses 409 and 412 both reload the account; other general errors
						// end the chain.
						switch (response.getStatus()) {
							case 409:
								//ETAG must be reloaded
								LogUtils.d("VOIP: Account must be reloaded");
								getOrCreateVoipAccount(createSipChannelAfterRegistered);
								break;
							case 412:
								LogUtils.d("VOIP: Account must be reloaded");
								getOrCreateVoipAccount(createSipChannelAfterRegistered);
								break;
						}
				}
			}

			@Override
			public void exceptionCaught(ClientFuture clientFuture, Throwable cause) {
				LogUtils.d("VOIP: Error in registering endpoint", cause);
			}
		});
	}

	/**
	 * True when the current account, loaded from the provider if needed, has any endpoint; expiry
	 * and DID are not checked here.
	 */
	public boolean canMakeCall() {
		if (currentlyLoggedInUserVoipAccount == null) {
			loadFromProvider(mContext);
		}

		return ((currentlyLoggedInUserVoipAccount != null) && (currentlyLoggedInUserVoipAccount.hasEndpoints()));
	}

	/**
	 * Returns false when no account can be loaded. Returns true when there is no endpoint for this
	 * user or the current time in milliseconds is past its expiry: with expiry 1000, a time of
	 * 1001 gives true and a time of 1000 gives false.
	 */
	public boolean shouldRegisterNewEndpoint(Context context) {
		boolean expired = false;
		if (currentlyLoggedInUserVoipAccount == null) {
			loadFromProvider(context);
		}

		if (currentlyLoggedInUserVoipAccount != null) {
			VoipEndpoint endpointBelongingToCurrentUser = currentlyLoggedInUserVoipAccount.getCurrentEndpoint();
			
			// Fills in the current endpoint from the account's endpoint list when it has not been
			// set yet.
			if (endpointBelongingToCurrentUser == null && currentlyLoggedInUserVoipAccount.hasEndpoints()) {
				currentlyLoggedInUserVoipAccount.setCurrentEndpoint(VoipUtils.getEndPointBelongingToUser(currentlyLoggedInUserId, currentlyLoggedInUserVoipAccount.getEndpoints()));
				endpointBelongingToCurrentUser = currentlyLoggedInUserVoipAccount.getCurrentEndpoint();
			}
			
			if (endpointBelongingToCurrentUser != null) {
				final long expiryTimestamp = endpointBelongingToCurrentUser.getExpiryTimestamp();
				long currentTimeMs = System.currentTimeMillis();
				if (currentTimeMs > expiryTimestamp) {
					expired = true;
				} else {
					expired = false;
				}
			} else {
				expired = true;
			}
		}
		return expired;
	}
}
