package com.fenvevan.comms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages the connection to the Mxit service and forwards calls to it; a placeholder transport is handed out while the service is not bound.
 * 
 */
public class TransportConnection implements ServiceConnection {

	private RemoteConnection mConnection;

	private AtomicBoolean isBound;

	private Transport mPlaceHolderTransport;

	public TransportConnection() {
		mConnection = null;
		isBound = new AtomicBoolean(false);
		mPlaceHolderTransport = new PlaceHolderTransport();
	}

	public void bind(Context mCtx) {
		Intent intent = new Intent(mCtx, MxitService.class);
		// BIND_AUTO_CREATE starts the service if needed. Calls keep placeholder behaviour until
		// onServiceConnected runs.
		mCtx.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	public void unbind(Context mCtx) {
		try {
			// unbindService throws when this connection is not bound, so swallowing the exception
			// lets unbind run twice or before binding.
			mCtx.unbindService(this);

		} catch (Exception e) {
			// swallow
		}
		isBound.set(false);
		mConnection = null;
	}

	public Transport getTransport() {

		synchronized (this) {
			// Unbound callers get the placeholder rather than null.
			if (!isBound.get()) {
				return mPlaceHolderTransport;
			}
		}
		return mConnection.getTransport();
	}

	public Account getCurrentAccount() {
		synchronized (this) {

			if (isBound.get()) {

				return mConnection.getCurrentAccount();
			}
			else {
				// A fresh Account rather than null while unbound.
				return new Account();
			}
		}
	}

	public void switchAccountTo(long accountId) {
		synchronized (this) {

			if (isBound.get()) {

				mConnection.switchAccountTo(accountId);
			}
		}
	}

	public void resetConnectionState() {
		synchronized (this) {

			if (isBound.get()) {

				mConnection.resetConnectionState();
			}
		}
	}

	public void startAutoAwayMonitor() {
		synchronized (this) {

			if (isBound.get()) {

				mConnection.startAutoAwayMonitor();
			}
		}
	}

	public void stopAutoAwayMonitor() {
		synchronized (this) {

			if (isBound.get()) {

				mConnection.stopAutoAwayMonitor();
			}
		}
	}

	public String tryGetLocalIpAddress() {

		return isBound.get() ? mConnection.tryGetLocalIpAddress() : "";
	}

	/**
	 * Will start the reconnection process
	 * 
	 * @param forceRetryCountReset Whether to force retries to start from 0
	 */
	public void reconnect(boolean forceRetryCountReset) {
		if (isBound.get()) {
			mConnection.reconnect(forceRetryCountReset);
		}
	}

	/**
	 * Returns the current number of reconnection attempts
	 * 
	 * @return
	 *         current reconnection count or -1 if not bound
	 */
	public int getCurrentReconnectionRetryCount() {
		return isBound.get() ? mConnection.getCurrentReconnectionRetryCount() : -1;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast only holds for a binder returned in the same process. A cross-process proxy
		// would fail here.
		mConnection = (RemoteConnection) service;
		// The connection is assigned before the flag is raised, and onServiceDisconnected lowers
		// the flag before clearing it.
		isBound.set(true);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		isBound.set(false);
		mConnection = null;
	}
}
