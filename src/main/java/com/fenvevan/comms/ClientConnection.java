/*
 * Keeps one socket session to the server for an account and drives it through the states OFFLINE,
 * CONNECTING, LOGGING_IN and ONLINE, writing each change to the account's content-provider row
 * only while this instance is still the service's current connection. connect starts
 * connectSynchronously on a fresh thread, which opens the socket and asks the transport to log in;
 * the login or register response then sets ONLINE and starts the transmit thread. Other requests
 * wait in txPacketQueue, and incoming packets are paired with their futures by sequence number
 * through the matcher. disconnect closes everything, puts unanswered requests back in the queue
 * and schedules a reconnect whose delay grows until a retry limit, while separate timers set away
 * presence and log out after inactivity.
 */
package com.fenvevan.comms;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvevan.R;
import com.fenvevan.client.protocol.client.socket.ClientResponseDecoder;
import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.protocol.common.ClientPacketEncoder;
import com.fenvevan.client.protocol.nio.AsyncIoConnector;
import com.fenvevan.client.protocol.nio.ClientEncoder;
import com.fenvevan.client.protocol.nio.ConnectFuture;
import com.fenvevan.client.protocol.nio.IdleStatus;
import com.fenvevan.client.protocol.nio.IoHandler;
import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.packet.ClientPacket;
import com.fenvevan.client.protocol.packet.GenericItem;
import com.fenvevan.client.protocol.packet.MXitGetExtProfileResponse;
import com.fenvevan.client.protocol.packet.MXitGetGenericResponse;
import com.fenvevan.client.protocol.packet.MXitLoginResponse;
import com.fenvevan.client.protocol.packet.MXitRegisterResponse;
import com.fenvevan.client.protocol.packet.MXitRequest;
import com.fenvevan.client.protocol.packet.MXitResponse;
import com.fenvevan.client.protocol.packet.MXitSendGenericRequest;
import com.fenvevan.comms.event.Event;
import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.comms.type.SessionState;
import com.fenvevan.comms.type.SessionState.ConnectionOfflineState;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.StringUtils;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * TCP socket connection to the MXit server: connects, logs in, reconnects and sends queued requests.
 */
public class ClientConnection implements IoHandler, Connection {

	/**
	 * Retry count at which reconnecting gives up; startReconnect increments first and compares
	 * with >=, so the fifth call to startReconnect since the last reset stops instead of
	 * scheduling.
	 */
	private static final int RECONNECT_EXTENDED_LIMIT = 5;

	/**
	 * Milliseconds stopAndWaitForLogout blocks on the logout future.
	 */
	private static final int LOGOUT_TIMEOUT = 2 * 1000;

	// test a regular network connection to the MXit server every minute
	private static final int INITIAL_KEEPALIVE_INTERVAL = 60;

	// test a regular network connection to the MXit server every 5 minutes
	private static final int EXTENDED_KEEPALIVE_INTERVAL = 300;

	/**
	 * Reconnect attempts since the last resetReconnectCounter, which runs when the network returns
	 * and after each successful login or register.
	 */
	private final AtomicInteger reconnectTryCount = new AtomicInteger();
	/**
	 * Pending one-shot reconnect; null means none is scheduled, and it is only read or replaced
	 * while holding this object's monitor.
	 */
	private Timer reconnectTimer;

	/**
	 * The codec pair is static, so every session of every instance gets the same encoder and
	 * decoder in sessionCreated.
	 */
	static final ClientEncoder ENCODER = new ClientPacketEncoder();
	static final ClientResponseDecoder DECODER = new ClientResponseDecoder();

	/**
	 * Shared by all instances and starting at 1, so a request sequence of 0 can keep meaning "not
	 * yet assigned" in completeSendRequest.
	 */
	private static AtomicInteger sequenceNo = new AtomicInteger(1);

	private Context context;

	protected Account account;

	private PacketMatcher matcher;
	protected ClientTransport transport;

	/**
	 * Holds every request except login and register; after a disconnect, reschedulePendingRequests
	 * puts unanswered requests in front of what is already here.
	 */
	LinkedBlockingQueue<RequestFuture> txPacketQueue = new LinkedBlockingQueue<RequestFuture>();
	private PacketTxThread txThread;

	protected IoSession ioSession;
	private AsyncIoConnector ioConnector;
	
	/**
	 * Guards reads and replacements of sessionState and of its offline error state; the lock is
	 * reentrant, so code holding it may still call isOffline or setSessionState.
	 */
	private final Object sessionStateLock = new Object();
	private SessionState sessionState = SessionState.OFFLINE;

	/**
	 * Registered in the constructor; stop unregisters it and sets it to null, so a second stop
	 * skips the unregister.
	 */
	private ConnectivityChangeListener connectivityChange;

	/**
	 * Counts successful logins and registrations on this instance, including those after
	 * reconnects.
	 */
	private AtomicInteger loginCount = new AtomicInteger(0);
	private Timer autoAwayTimer;
  private Timer autoLogoutTimer;

  private final static long AUTO_AWAY_TIME_MS = 300000; // equal to 5 min
	private final static long AUTO_LOG_OUT_TIME_MS = 900000; // equal to 15 min

	/**
	 * True only while the away timer has switched presence to away, so stopAutoAwayMonitor
	 * restores presence 1 only in that case.
	 */
	private boolean autoAwaySet;

	/**
	 * Set by stop and cleared by resetReconnectCounter; while it is set, connect and
	 * connectSynchronously do nothing.
	 */
	private AtomicBoolean hasStopped = new AtomicBoolean(false);
	/**
	 * Milliseconds connectSynchronously waits for the socket connect to finish.
	 */
	private final static int CONNECT_TIMEOUT = 15000; // 15 secs timeout
	
	/**
	 * Random per instance; isCurrentConnection compares it with the id the service holds to decide
	 * whether database writes are still allowed.
	 */
	private UUID connectionId;

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning always fails, so no copy can share this instance's id, timers or session.
		throw new CloneNotSupportedException();
	}

	public ClientConnection(Context androidContext) {
		// A null context is rejected at once because the receiver registration and every resource
		// and database lookup need it.
		if (androidContext == null) {
			throw new IllegalArgumentException("context may not be null");
		}

		connectionId = UUID.randomUUID();
		LogUtils.d("New Connection UUID = " + connectionId.toString());
		
		//keep track of this connection so we can do early 'is this my connection' checks in other objects before updating DataModel
		MxitService.connectionId = connectionId; 
		
		context = androidContext;

		account = new Account();
		transport = new ClientTransport(context, this);
		matcher = new PacketMatcher(this);

		sessionState = SessionState.OFFLINE;
		sessionState.setOfflineErrorState(ConnectionOfflineState.CONN_FAILED);

		// Only on API level 8 the whole process is told to prefer IPv4 addresses before any socket
		// is opened.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
			System.setProperty("java.net.preferIPv4Stack", "true");
			System.setProperty("java.net.preferIPv6Addresses", "false");
		}

		final IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

		connectivityChange = new ConnectivityChangeListener(this);
		// The receiver stays registered until stop unregisters it.
		context.registerReceiver(connectivityChange, filter);
	}

	public Context getContext() {
		return context;
	}

	public void setSessionState(SessionState sessionState) {
		// The compare and replace happen under the lock, and the database is written only when the
		// state really changed, so setting the same state twice touches nothing.
		boolean changed = false;
		
		synchronized (sessionStateLock) {
			if (this.sessionState != sessionState) {
				changed = true;
				LogUtils.i(connectionId + " session state changed from " + this.sessionState + " to " + sessionState);
				this.sessionState = sessionState;			
			}
		}
		
		if (changed)
			updateSessionStateInDB(context, account, this.sessionState);
	}

	private void updateSessionStateInDB(Context context, Account account, SessionState sessionState) {

		//only allow updates to database if we are still the latest connection
		if (!isCurrentConnection())
			return;
		
		ContentValues values = new ContentValues();
		values.put("session_state", sessionState.toString());

		context.getContentResolver().update(UserContract.Accounts.buildAccountUri(account.getAccountId()), values, null, null);
		
		LogUtils.d("updateSessionStateInDB " + connectionId + ", " + account.getAccountId() + ", " + sessionState.toString());
		
	}
	
	/**
	 * 
	 * @return true if this is the current connection, false if it has been superseded
	 */
	private boolean isCurrentConnection() {	
		
		// UUID.compareTo returns 0 only for equal ids.
		return connectionId.compareTo(MxitService.connectionId) == 0;
	}

	public SessionState getSessionState() {
		synchronized (sessionStateLock) {
			return sessionState;
		}
	}

	public boolean isSessionState(SessionState state) {
		synchronized (sessionStateLock) {
			return sessionState == state;
		}
	}

	private boolean expectState(SessionState state, String function) {
		// Callers use the false result to refuse a login, logout or response that arrives in the
		// wrong state instead of acting on it.
		synchronized (sessionStateLock) {
			SessionState currentState = getSessionState();
			if (currentState != state) {
				LogUtils.w("Unexpected state=[" + currentState + "] during [" + function + "], was expecting state=[" + state + "]");
				return false;
			}

			return true;
		}
	}

	public void processNetworkAvailable() {
		LogUtils.i("network on");
		// Clears the stop flag and the retry count, so startReconnect begins again with the
		// shortest delay.
		resetReconnectCounter();
		startReconnect();
	}

	public void processNoNetwork() {
		LogUtils.i("network off");
		// The force flag lets the error state become NO_NETWORK even when the connection is
		// already offline.
		disconnect(ConnectionOfflineState.NO_NETWORK, "lost network connectivity", true);
	}

	public void processUserOnline() {
		// Called after a successful login or register: retries start again from zero and a new
		// transmit thread replaces any old one.
		resetReconnectCounter();
		startTxThread();
	}

	public void setIoSession(IoSession session) {
		ioSession = session;
	}

	public String tryGetLocalIpAddress() {
		String ipAddress = "";

		try {
			if (ioSession != null) {
				ipAddress = ioSession.getLocalAddress();
				ipAddress = ipAddress.replace("/", "");
				ipAddress = ipAddress.substring(0, ipAddress.indexOf((int) ':'));
			}
		} catch (Throwable t) {
			LogUtils.w("Could not get IP address", t);
		}

		return ipAddress;
	}

	private boolean cmdMayBeQueued(int cmd) {
		// Login (1), register (11) and keep-alive (1000) are dropped on reschedule; every other
		// command is kept.
		switch (cmd) {
			case 1: // login is special, always discarded
			case 11: // register is special, always discarded
			case 1000: // keeping alive is pointless if queued
				return false;

			default:
				return true;
		}
	}

	/**
	 * Reschedule all pending requests for sending again.
	 */
	void reschedulePendingRequests() {
		// Futures still waiting for a response are taken from the matcher, the re-sendable ones go
		// first and the already queued ones follow; for example pending [login, A] and queue [B]
		// become queue [A, B].
		ArrayList<RequestFuture> copyQueue = new ArrayList<RequestFuture>();

		Collection<RequestFuture> pendingFutures = matcher.takeFutures();
		for (RequestFuture future : pendingFutures) {
			MXitRequest request = future.getRequest();
			if (request != null) {
				int cmd = request.getCmd();
				if (cmdMayBeQueued(cmd)) {
					copyQueue.add(future);
				}
			}
		}

		LogUtils.d("Rescheduling " + copyQueue.size() + " pending packets");
		copyQueue.addAll(txPacketQueue);
		txPacketQueue.clear();
		txPacketQueue.addAll(copyQueue);
	}

	public void disconnect() {
		// The message depends on whether the next attempt would reach the limit: with a limit of
		// 5, a count of 4 or more picks RECONNECT_LIMIT_REACHED.
		if (reconnectTryCount.get() + 1 >= RECONNECT_EXTENDED_LIMIT) {
			disconnect(ConnectionOfflineState.RECONNECT_LIMIT_REACHED, context.getResources().getString(R.string.maximum_retry));
		} else {
			disconnect(ConnectionOfflineState.CONN_FAILED, context.getResources().getString(R.string.connection_failed));
		}
	}

	public void disconnect(final ConnectionOfflineState reason, final String errMessage) {
		disconnect(reason, errMessage, false);
	}

	public void disconnect(final ConnectionOfflineState reason, final String errMessage, boolean forceErrorStateChange) {

		// Check if it is already offline, then no need to disconnect
		if (isOffline()) {
			if (forceErrorStateChange) {
				synchronized (sessionStateLock) {
					LogUtils.i("Error state changed from " + sessionState.getOfflineErrorState() + " to " + reason);
					sessionState.setOfflineErrorState(reason);
				}
			}
			LogUtils.i("Already offline, no automatic reconnection will take place...");
		} else {
			LogUtils.i("Disconnecting reason: " + reason + " error message=" + errMessage + "  - for account=" + account);
			// close runs first so the session, transmit thread, matcher and reconnect timer are
			// stopped before pending requests are moved back into the queue.
			close();

			synchronized (sessionStateLock) {
				reschedulePendingRequests();
				setSessionState(SessionState.OFFLINE);
				// The reason is attached after the switch to OFFLINE, so it is stored on the state
				// that is now current.
				sessionState.setOfflineErrorState(reason);
			}

			LogUtils.d("disconnect accountId=[" + account.getAccountId() + "], reason=[" + reason.toString() + "]");
			updateAccountErrorState(context, account, reason, errMessage);

			// Does nothing unless canReconnect allows it, for example after a fatal reason.
			startReconnect();
		}
	}

	private void updateAccountErrorState(Context context, Account account, SessionState.ConnectionOfflineState reason, String errMessage) {
		// The error fields are always written, but session_state is added only for the current
		// connection, matching updateSessionStateInDB.
		account.setOfflineErrState(reason.toString());
		account.setOfflineErrMessage(errMessage);

		LogUtils.d("updateAccountErrorState " + account.getAccountId() + "," + reason.toString() + ", " + errMessage);

		ContentValues values = new ContentValues();
		values.put("offline_err_state", reason.toString());
		values.put("offline_err_message", errMessage);
		
		//only allow updates to database if we are still the latest connection
		if (isCurrentConnection())
			values.put("session_state", sessionState.toString()); 

		context.getContentResolver().update(UserContract.Accounts.buildAccountUri(account.getAccountId()), values, null, null);
	}

	public void connect() {
		// Each call starts a new thread, and connectSynchronously lets only one caller move from
		// OFFLINE to CONNECTING, so extra calls end there.
		if (!hasStopped.get()) {
			// always connect asynchronously.
			new Thread(new Runnable() {
				@Override
				public void run() {
					connectSynchronously();
				}
			}).start();
		}
	}

	public RequestFuture connectSynchronously() {

		RequestFuture future = null;

		// The check and the switch to CONNECTING sit under one lock, so two threads calling at
		// once cannot both connect.
		synchronized (sessionStateLock) {
			if (hasStopped.get() || !isOffline() || sessionState.isFatalForConnect()) {
				if (LogUtils.isDebug()) LogUtils.d(connectionId + " WILL NOT CONNECT - account: " + getAccount().getAccountId() + " - hasStopped: " + hasStopped.get() + " - state: " + sessionState.toDebugString());
				return null;
			}
			
			setSessionState(SessionState.CONNECTING);
		}

		try {
			String serverAddress = account.getServerAddress();
			// The address must be exactly "host:port"; "host:9119" splits into two parts, while a
			// bare host or an extra colon gives INVALID_SOCKET_ADDRESS.
			String[] server = serverAddress.split(":");
			if (server.length != 2) {
				LogUtils.e("Invalid server address=[" + account.getServerAddress() + "] for account=" + account);
				disconnect(ConnectionOfflineState.INVALID_SOCKET_ADDRESS, context.getResources().getString(R.string.invalid_server));
				return future;
			} else {
				int port = StringUtils.parseInt(server[1], -1);
				// A non-numeric port makes Integer.parseInt throw, and the catch below turns that
				// into disconnect(); the parsed port variable is used only in log messages.
				InetSocketAddress inetSocAddress = new InetSocketAddress(server[0], Integer.parseInt(server[1]));
				LogUtils.d("Connecting to address: " + server[0] + " and port: " + port);

				// Built lazily and discarded by close, so each attempt after a close uses a new
				// connector.
				if (ioConnector == null) {
					ioConnector = new AsyncIoConnector(1);
					ioConnector.setConnectTimeout(10);
				}

				ConnectFuture session = ioConnector.connect(inetSocAddress, this);

				session.join(CONNECT_TIMEOUT);

				if (session.isConnected()) {
					setIoSession(session.getSession());
					// Only a session that connected within the wait is stored; login and register
					// commands are written only while the state is still CONNECTING.
					future = transport.login();
				} else {
					LogUtils.e("Unable to connect to address: " + server[0] + " and port: " + port + " setting next address");
					// The current address is cleared and the account moves to its next one before
					// the disconnect schedules the retry.
					account.setServerAddress("");
					account.setNextConnectionAddress();
					disconnect();
					return future;
				}
			}
		} catch (Throwable t) {
			LogUtils.e("connect failed", t);
			disconnect();
		}

		return future;
	}

	/**
	 * Stops the connection and waits until the logout has been performed
	 */
	public void stopAndWaitForLogout() {
		// Returns after the logout completes or after two seconds, whichever comes first.
		stop().join(LOGOUT_TIMEOUT);
	}

	public RequestFuture stop() {
		// The stop flag is set first so no reconnect thread opens a new socket while the logout is
		// under way.
		hasStopped.set(true);
		if (connectivityChange != null) {
			try {
				context.unregisterReceiver(connectivityChange);
			} catch (Throwable e) {

			}
			connectivityChange = null;
		}

		RequestFuture future = transport.logout(false);
		// Whatever the logout outcome, the connection ends offline: LOGOUT on completion, the
		// retry-count message on failure.
		future.addListener(new ClientFutureListener() {

			@Override
			public void operationComplete(ClientFuture future) {
				ClientConnection.this.disconnect(ConnectionOfflineState.LOGOUT, context.getResources().getString(R.string.stop_logout));
			}

			@Override
			public void exceptionCaught(ClientFuture future, Throwable error) {
				ClientConnection.this.disconnect();
			}
		});

		return future;
	}

	void close() {
		// Stops the matcher, transmit thread and reconnect timer before closing the socket; any
		// failure is only logged, so callers such as disconnect always continue.
		try {
			stopPacketMatcher();
			stopTxThread();
			stopReconnect();

			if (ioSession != null) {
				// Cleared before closing: closeNow reports sessionClosed at once, and a close of our
				// own is not the server's.
				IoSession closing = ioSession;
				ioSession = null;
				closing.closeNow();
			}

			if (ioConnector != null) {
				ioConnector.close();
				ioConnector = null;
			}
		} catch (Throwable t) {
			LogUtils.e("close", t);
		}
	}

	final boolean isLogoutCmd(MXitRequest request) {
		// Command 2 is the logout; isLoginCmd treats 1 and 11 as login and register.
		return request.getCmd() == 2;
	}

	private boolean isLoginCmd(MXitRequest request) {
		return request.getCmd() == 1 || request.getCmd() == 11;
	}

	public final boolean isOnline() {
		return isSessionState(SessionState.ONLINE);
	}

	public final boolean isOffline() {
		return isSessionState(SessionState.OFFLINE);
	}

	/**
	 * Return a Future to pass on the result of the callback, or null if the packet is not sent.
	 */
	@Override
	public RequestFuture sendRequest(MXitRequest request) {
		// A logout is sent only while ONLINE and otherwise gets an invalid future; every other
		// request first calls connect, which starts a connection only when offline.
		if (request == null) {
			throw new IllegalArgumentException("request may not be null");
		}

		RequestFuture future;

		if (isLogoutCmd(request)) {
			if (!expectState(SessionState.ONLINE, "logout")) {
				future = RequestFuture.createInvalid(request);
			} else {
				connect();
				future = completeSendRequest(request);
			}
		} else {
			connect();
			future = completeSendRequest(request);
		}

		return future;
	}

	/**
	 * getAndIncrement never hands the same number to two requests, even across threads and
	 * instances.
	 */
	private static int getNextSequence() {
		return sequenceNo.getAndIncrement();
	}

	protected void write(RequestFuture future) throws Exception {
		// Needs a non-null ioSession; completeSendRequest checks that before writing a login.
		matcher.start(future); // start timeout
		ioSession.write(future.getRequest());
	}

	public RequestFuture completeSendRequest(MXitRequest request) {
		RequestFuture future = null;

		try {
			// Sequences are assigned once, so a rescheduled request keeps its number and its
			// response still pairs with it.
			if (request.getSequence() == 0) {
				int sequence = getNextSequence();
				request.setSequence(sequence);
			}

			boolean isLoginCmd = isLoginCmd(request);
			// Login and register bypass the queue and are written directly, because the transmit
			// thread only starts once the state is ONLINE.
			if (isLoginCmd) {
				if (!expectState(SessionState.CONNECTING, "login")) {
					future = RequestFuture.createInvalid(request);
				} else {
					future = new RequestFuture(request);
					if (ioSession != null) {
						// LOGGING_IN is set before the write so the response handlers' state check
						// passes; without a session the future is returned unwritten and the state
						// stays CONNECTING.
						setSessionState(SessionState.LOGGING_IN);
						write(future);
					}
				}
			} else {
				future = new RequestFuture(request);
				putRequest(future);
			}
		} catch (Exception x) {
			LogUtils.e("sendRequest: " + request, x);
			// Any exception, including an interrupt while queueing, makes the caller receive null
			// instead of a future.
			future = null;
		}

		return future;
	}

	protected void packetReceived(ClientPacket packet) {

		// Every received packet counts toward the statistics before it is handled.
		StatsManager.incrementTotalRxPackets();
		StatsManager.incrementRxBytes(packet.getSize());

		// The cast assumes every decoded incoming packet is a response; the future is removed by
		// sequence before dispatch, and unmatched responses give null.
		MXitResponse response = (MXitResponse) packet;
		RequestFuture future = matcher.remove(response.getSequence());
		switch (packet.getCmd()) {
			case 1:
				handleLoginResponse(response);
				break;
			case 2:
				handleLogoutResponse(response);
				break;
			case 1000:
				StatsManager.incrementKeepAliveCount();
				break;
			case 11:
				handleRegisterResponse(response);
				break;
			case 57:
				// Profile entries with an empty user id are given this account's user id before
				// the transport sees the response.
				MXitGetExtProfileResponse profileResponse = (MXitGetExtProfileResponse) response;
				for (MXitGetExtProfileResponse.UserItem userItem : profileResponse.getUsers()) {
					// an item without a user id belongs to this account's user
					if (TextUtils.isEmpty(userItem.getUserId())) {
						userItem.setUserId(account.getUserId());
					}
				}
				break;
		}

		// The transport hears about every response, with the original request when one matched or
		// null otherwise, before the future completes.
		transport.packetReceived(future != null ? future.getRequest() : null, response);

		if (future != null) {
			// Error code 0 completes the future successfully, and any other code fails it with the
			// response.
			int errorCode = response.getErrorCode();
			if (errorCode == 0) {
				future.success(response);
			} else {
				future.fail(response);
			}
		}
	}

	protected void packetSent(ClientPacket packet) {
		StatsManager.incrementTotalTxPackets();
		StatsManager.incrementTxBytes(packet.getSize());

		// Only requests are written, so every sent packet is cast to a request before being passed
		// to the transport.
		MXitRequest request = (MXitRequest) packet;
		transport.packetSent(request);
	}

	private void notifyNoNetwork() {
		Event.send(context, "com.fenvevan.network_disconnected");
	}

	private void notifyLoginFailed(ConnectionOfflineState reason, String errMsg) {
		// Disconnect runs before the broadcast, so listeners already see the offline state and its
		// reason.
		disconnect(reason, errMsg);

		Bundle bundle = new Bundle();
		bundle.putString("error_msg", errMsg);
		Event.send(context, "com.fenvevan.login.failed", bundle);
	}

	private void notifyRegisterFailed(ConnectionOfflineState reason, String errMsg) {
		disconnect(reason, errMsg);

		Bundle bundle = new Bundle();
		bundle.putString("error_msg", errMsg);
		Event.send(context, "com.fenvevan.registration_fail", bundle);
	}

	private void handleRedirect(String redirectMessage) {
		// The message has the form "address;type"; for "host:9119;1" the address is saved in
		// memory and in the account row, while type "2" keeps it in memory only; fewer than two
		// parts are ignored, and parts after the second are never read.
		String[] redirectInfo = redirectMessage.split(";");

		if (redirectInfo.length >= 2) {
			String address = redirectInfo[0];
			String redirectType = redirectInfo[1];

			account.setServerAddress(address);

			if (redirectType.equals("1")) {
				String socketAddresses = account.getServerAddress();

				try {
					LogUtils.i("Permanent redirect to: " + socketAddresses + " socketConnections is now: " + socketAddresses);

					// save the socketConnections param in memory
					account.setSocketConnections(socketAddresses);

					// and also save it to the DB
					Uri uri = UserContract.Accounts.buildAccountUri(account.getAccountId());
					ContentValues values = new ContentValues();
					values.put("socket_connections", socketAddresses);
					context.getContentResolver().update(uri, values, null, null);

				} catch (Exception ex) {
					LogUtils.e("Unable to redirect", ex);
				}
			} else if (redirectType.equals("2")) {
				LogUtils.i("Temporary redirect to: " + account.getServerAddress());
			}
		}
	}

	private void handleLoginResponse(MXitResponse response) {
		// A login response in any state other than LOGGING_IN is ignored; codes are 0 success, 3
		// authentication failure, 16 redirect, anything else a login failure.
		if (!expectState(SessionState.LOGGING_IN, "handleLoginResponse")) {
			return;
		}

		StatsManager.saveStatsToPreferences();

		int errCode = response.getErrorCode();
		if (errCode == 0) {
			boolean sendMsgs = false;

			synchronized (sessionStateLock) {
				// Set offline error state to none
				setSessionState(SessionState.ONLINE);
				// The queue is checked under the same lock that makes the state ONLINE, so stored
				// messages are resent only if nothing was queued at that point.
				sendMsgs = txPacketQueue.isEmpty();
				sessionState.setOfflineErrorState(SessionState.ConnectionOfflineState.NONE);
			}

			updateAccountErrorState(context, account, SessionState.ConnectionOfflineState.NONE, "");

			// Retransmit stored messages only when nothing is queued yet
			if (sendMsgs) {
				transport.retransmitMessages();
			}

			// processUserOnline runs before the count goes up, so after the first success
			// isFirstLoginForSession sees exactly 1.
			processUserOnline();
            incLoginCount();

		} else if (errCode == 3) {
			notifyLoginFailed(ConnectionOfflineState.AUTH_FAILED, response.getErrorMsg());
		} else if (errCode == 16) {
			MXitLoginResponse lReponse = (MXitLoginResponse) response;
			String lerrMessage = lReponse.getErrorMsg();
			if (lerrMessage != null) {
				handleRedirect(lerrMessage);
			}
			// After a redirect the login is reported as a connection failure, so the reconnect
			// that disconnect schedules uses the new address.
			notifyLoginFailed(ConnectionOfflineState.CONN_FAILED, context.getResources().getString(R.string.connection_failed));
		} else {
			notifyLoginFailed(ConnectionOfflineState.LOGIN_FAILED, response.getErrorMsg());
		}
	}

  private void handleRegisterResponse(MXitResponse response) {
    // Follows handleLoginResponse step by step but broadcasts registration failure instead of
    // login failure.
    if (!expectState(SessionState.LOGGING_IN, "handleRegisterResponse")) {
      return;
    }

    StatsManager.saveStatsToPreferences();

    int errCode = response.getErrorCode();
    if (errCode == 0) {
			boolean sendMsgs = false;

			synchronized (sessionStateLock) {
				// Set offline error state to none
				setSessionState(SessionState.ONLINE);
				sendMsgs = txPacketQueue.isEmpty();
				sessionState.setOfflineErrorState(SessionState.ConnectionOfflineState.NONE);
			}

      updateAccountErrorState(context, account, SessionState.ConnectionOfflineState.NONE, "");

			// Retransmit stored messages only when nothing is queued yet
			if (sendMsgs) {
				transport.retransmitMessages();
			}

			processUserOnline();
            incLoginCount();

    } else if (errCode == 3) {
      notifyRegisterFailed(ConnectionOfflineState.AUTH_FAILED, response.getErrorMsg());
    } else if (errCode == 16) {
      MXitRegisterResponse rReponse = (MXitRegisterResponse) response;
      String rerrMessage = rReponse.getErrorMsg();
      if (rerrMessage != null) {
        handleRedirect(rerrMessage);
      }
      notifyRegisterFailed(ConnectionOfflineState.CONN_FAILED, context.getResources().getString(R.string.connection_failed));
    } else {
      notifyRegisterFailed(ConnectionOfflineState.LOGIN_FAILED, response.getErrorMsg());
    }
  }

	private void handleLogoutResponse(MXitResponse response) {
		// Only error 40 is acted on: the server has replaced this session, so the connection goes
		// offline with SESSION_REPLACED.
		if (response.getErrorCode() == 40) {
			LogUtils.d("ERROR_INVALID_SESSION_ID");
			disconnect(ConnectionOfflineState.SESSION_REPLACED, response.getErrorMsg());
		}
	}

	public RequestFuture takeRequest() throws InterruptedException {
		// Blocks until a request is queued; an interrupt surfaces as InterruptedException to the
		// caller.
		return txPacketQueue.take();
	}

	public void putRequest(RequestFuture request) throws InterruptedException {
		txPacketQueue.put(request);
	}

	private synchronized void startTxThread() {
		// Any running transmit thread is stopped first, so at most one exists; a start failure is
		// silently ignored.
		if (txThread != null) {
			stopTxThread();
		}

		try {
			txThread = new PacketTxThread(this);
			txThread.start();
		} catch (IllegalThreadStateException i) {
		}
	}

	private synchronized void stopTxThread() {
		if (txThread != null) {
			txThread.exit();
			txThread = null;
		}
	}

	public void resetReconnectCounter() {
		// Clears the stop flag; while offline, the two reasons that end retrying are changed back
		// to CONN_FAILED so a reconnect can begin again.
		hasStopped.set(false);
		synchronized (sessionStateLock) {
			if (isOffline()) {
				if (sessionState.getOfflineErrorState() == SessionState.ConnectionOfflineState.RECONNECT_LIMIT_REACHED
						|| sessionState.getOfflineErrorState() == SessionState.ConnectionOfflineState.NO_NETWORK) {
					sessionState.setOfflineErrorState(SessionState.ConnectionOfflineState.CONN_FAILED);
				}
			}
		}
		reconnectTryCount.set(0);
	}

	/*
	 * This does not start a reconnection, only resets the state to CONN_FAILED
	 */
	public void resetConnectionState() {
		// Changes only the reason on the current state object, offline or not, without taking the
		// lock or scheduling anything.
		sessionState.setOfflineErrorState(SessionState.ConnectionOfflineState.CONN_FAILED);
	}

	public int getCurrentReconnectionRetryCount() {
		return reconnectTryCount.get();
	}

	private boolean canReconnect() {
		synchronized (sessionStateLock) {
			// All three must hold: OFFLINE, a state that allows reconnecting, and an account that
			// can log in.
			return isOffline() && sessionState.canReconnect() && account.canLogin();
		}
	}

	private void startReconnect() {
		if (canReconnect()) {
			synchronized (this) {
				stopReconnect();

				// The count goes up before the delay is picked, so the first attempt uses retry 1
				// and waits 2 seconds.
				int retryCount = reconnectTryCount.incrementAndGet();
				int delay = getReconnectDelayInMillis(retryCount);

				// On reaching the limit, the no-network event is broadcast and the forced
				// disconnect only stores RECONNECT_LIMIT_REACHED, since the state is already
				// offline; the extra update then writes the reason to the database.
				if (retryCount >= RECONNECT_EXTENDED_LIMIT) {
					notifyNoNetwork();
					disconnect(ConnectionOfflineState.RECONNECT_LIMIT_REACHED, context.getResources().getString(R.string.reconnect_limit_reached), true);
					updateAccountErrorState(context, account, ConnectionOfflineState.RECONNECT_LIMIT_REACHED, context.getResources().getString(R.string.reconnect_limit_reached));
				} else if (reconnectTimer == null) {
					if (LogUtils.isDebug()) {
						LogUtils.d("Scheduling the reconnect to happen in " + (delay / 1000) + " seconds.");
					}

					reconnectTimer = new Timer("ReconnectTimer");
					reconnectTimer.schedule(new ReconnectTask(), delay);
				}
			}
		}
	}

	private int getReconnectDelayInMillis(final int retryCount) {
		// Retries 0 and 1 wait 2 s, 2 waits 5 s, 3 waits 8 s and anything higher 13 s; for example
		// retry 3 gives 8000 ms, and only retries 1 to 4 ever get scheduled.
		int delaySeconds = 0;

		switch (retryCount) {
			case 0:
			case 1:
				delaySeconds = 2;
				break;
			case 2:
				delaySeconds = 5;
				break;
			case 3:
				delaySeconds = 8;
				break;
			default:
				delaySeconds = 13;
				break;
		}

		return delaySeconds * 1000;
	}

	private void stopPacketMatcher() {
		matcher.stop();
	}

	private synchronized void stopReconnect() {
		// Cancelling is followed by clearing, so a later startReconnect can schedule again.
		if (reconnectTimer != null) {
			reconnectTimer.cancel();
			reconnectTimer = null;
		}
	}

	class ReconnectTask extends TimerTask {
		@Override
		public void run() {
			// The check is repeated on the timer thread because the state may have changed during
			// the delay.
			if (canReconnect()) {
				// close and connect on a sep thread
				close();
				StatsManager.incrementReconnectCount();
				connect();
			}
		}
	}

	@Override
	public void exceptionCaught(final IoSession session, final Throwable cause) throws Exception {
		LogUtils.w("Network problem", cause);
		// Forced, so a network error seen while already offline still replaces the stored reason.
		disconnect(ConnectionOfflineState.CONN_FAILED, context.getResources().getString(R.string.tap_to_try_again), true);
	}

	@Override
	public void messageReceived(final IoSession session, final Object message) throws Exception {
		// Every decoded incoming object is a client packet, and logging happens only at info
		// level.
		ClientPacket packet = (ClientPacket) message;

		if (LogUtils.isInfo()) {
			LogUtils.i(packetToString(packet));
		}

		packetReceived(packet);
	}

	private String packetToString(ClientPacket packet) {
		// For commands 62 and 63 the text is cut at the hex dump marker and the payload is shown
		// as UTF-8 JSON indented by four spaces; any failure, such as a missing marker or non-JSON
		// data, falls back to the packet's own toString.
		try {
			final StringBuilder sb = new StringBuilder();
			switch (packet.getCmd()) {
				case 62:
				case 63:
					String toStr;
					GenericItem item;
					if (packet instanceof MXitSendGenericRequest) {
						MXitSendGenericRequest request = (MXitSendGenericRequest) packet;
						toStr = request.toString();
						item = request.getItem();
					} else if (packet instanceof MXitGetGenericResponse) {
						MXitGetGenericResponse response = (MXitGetGenericResponse) packet;
						toStr = response.toString();
						item = response.getItem();
					} else {
						// Other packet types with these commands leave the switch and use the
						// plain toString.
						break;
					}

					sb.append(toStr.substring(0, toStr.indexOf("data=[--hex")));

					String dataStr = new String(item.getData(), "UTF-8");
					sb.append('\n');
					sb.append(new JSONObject(dataStr).toString(4).replace("\n", "\n\u200b")); // zero width space after each line break
					return sb.toString();
			}
		} catch (final Exception x) {
		}

		return packet.toString();
	}

	@Override
	public void messageSent(final IoSession session, final Object message) throws Exception {
		// Logs outgoing packets the same way as incoming ones before updating statistics.
		ClientPacket packet = (ClientPacket) message;

		if (LogUtils.isInfo()) {
			LogUtils.i(packetToString(packet));
		}

		packetSent(packet);
	}

	@Override
	public void sessionClosed(final IoSession session) throws Exception {
		// Logging is wrapped so a failure while printing the session cannot stop the
		// closed-session handling below.
		try {
			LogUtils.d("sessionClosed: " + session + " isCurrent=" + (session == ioSession));
		} catch (Throwable t) {
			LogUtils.e(t.toString());
		}
		// The server closed the current session: offline, and reconnect as after a network problem.
		if (session == ioSession) {
			disconnect(ConnectionOfflineState.CONN_FAILED, context.getResources().getString(R.string.tap_to_try_again), true);
		}
	}

	@Override
	public void sessionCreated(final IoSession session) throws Exception {
		// Keep-alive, address reuse and no-delay are set on each new socket before the codecs are
		// attached.
		Socket socket = session.getChannel().socket();

		socket.setKeepAlive(true);
		socket.setReuseAddress(true);
		socket.setTcpNoDelay(true);
		
		session.setEncoder(ENCODER);
		session.setDecoder(DECODER);
		// The first keep-alive is due after 60 seconds without any write.
		session.setIdleTime(IdleStatus.WRITER_IDLE, INITIAL_KEEPALIVE_INTERVAL);
	}

	@Override
	public void sessionIdle(final IoSession session, final IdleStatus status) throws Exception {
		LogUtils.d(session.toString());

		// Keep-alives are sent only while ONLINE with nothing queued; once more than three
		// keep-alive responses are counted, the interval grows to 300 seconds.
		if (isOnline() && txPacketQueue.isEmpty()) {
			if (StatsManager.getKeepAliveCount() > 3) {
				session.setIdleTime(IdleStatus.WRITER_IDLE, EXTENDED_KEEPALIVE_INTERVAL);
			}

			transport.sendKeepAlive();
		}
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		LogUtils.d(session.toString());
	}

	@Override
	public Account getAccount() {
		return account;
	}

	public ClientTransport getTransport() {
		return transport;
	}
	
	@Override
	public boolean isFirstLoginForSession() {
		// True only when exactly one login or register has succeeded on this instance; the first
		// reconnect login makes it false.
		return loginCount.get() == 1;
	}
	
	private void incLoginCount() {
		loginCount.incrementAndGet();
	}

	@Override
	public void startAutoAwayMonitor() {
		// Both timers are restarted from zero; the away timer only if presence is 1, the logout
		// timer always.
		stopAutoAway();
		// presence 1 is available
		if (getTransport().getAccount().getPresence() == 1) {
			LogUtils.d("Auto Away - Start the timer.");
			startAutoAway();
		}

		stopAutoLogout();
		LogUtils.d("Auto Logout - Start the timer.");
		startAutoLogout();
	}

	@Override
	public void stopAutoAwayMonitor() {
		// Presence returns to available only if the away timer had changed it; both timers are
		// then cancelled.
		if (autoAwaySet) {
			LogUtils.d("Auto Away - Hello I'm back.");
			getTransport().setPresence(1);
			autoAwaySet = false;
		}
		LogUtils.d("Auto Away - Stop the timer.");
		stopAutoAway();
		LogUtils.d("Auto Logout - Stop the timer.");
		stopAutoLogout();
	}

	private synchronized void startAutoLogout() {
		// A one-shot timer fires once, 15 minutes after being started, unless stopAutoLogout
		// cancels it first.
		if (autoLogoutTimer == null) {
			autoLogoutTimer = new Timer("AutoLogout");
			autoLogoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (getTransport() != null) {
						LogUtils.d("Auto Logout - Bye Bye!");

						RequestFuture logoutFuture = getTransport().logout(true);
						logoutFuture.addListener(new ClientFutureListener() {

							@Override
							public void operationComplete(ClientFuture future) {
								// A completed logout ends offline with AUTO_LOGOUT; a failed one
								// goes through the retry-count disconnect.
								ClientConnection.this.disconnect(ConnectionOfflineState.AUTO_LOGOUT, context.getString(R.string.auto_logout));
							}

							@Override
							public void exceptionCaught(ClientFuture future, Throwable error) {
								ClientConnection.this.disconnect();
							}
						});
					}

				}
			}, AUTO_LOG_OUT_TIME_MS);
		}
	}

	private synchronized void stopAutoLogout() {
		// Synchronized on this object, the same monitor startReconnect and stopReconnect use.
		if (autoLogoutTimer != null) {
			autoLogoutTimer.cancel();
			autoLogoutTimer = null;
		}
	}

	private synchronized void startAutoAway() {
		// A one-shot timer switches presence to 2 after five minutes and records that it did.
		if (autoAwayTimer == null) {
			autoAwayTimer = new Timer("AutoLogout");
			autoAwayTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (getTransport() != null) {
						// presence 2 is away
						getTransport().setPresence(2);
						autoAwaySet = true;
						LogUtils.d("Auto Away - Snooze!");
					}

				}
			}, AUTO_AWAY_TIME_MS);
		}
	}

	private synchronized void stopAutoAway() {
		// Cancelling and clearing the field lets the next startAutoAway schedule a fresh timer.
		if (autoAwayTimer != null) {
			autoAwayTimer.cancel();
			autoAwayTimer = null;
		}
	}

}
