package com.fenvevan.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.fenvevan.comms.Transport;
import com.fenvevan.comms.TransportConnection;

/**
 * This is a headless fragment used to manage
 * the transport's serviceConnection and thus
 * its internal connection state.
 * <p/>
 * In this way, when the UI is rebuilt for example,
 * the transport remains connected to the server.
 */
public class TransportFragment extends Fragment {

	private static final String TAG = "TransportFragment";

	/**
	 * Transport connection.
	 * This is bound on onCreate and unbound onDestroy
	 */
	TransportConnection mConnection = new TransportConnection();

	/**
	 * Reuses the fragment registered under TAG, so one headless instance, and one bound
	 * connection, serves the activity.
	 */
	public static TransportFragment getInstance(FragmentActivity container) {
		final FragmentManager fm = container.getSupportFragmentManager();

		TransportFragment tf = (TransportFragment) fm.findFragmentByTag(TAG);

		if (tf == null) {
			tf = new TransportFragment();

			fm.beginTransaction().add(tf, TAG).commit();
		}

		return tf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps the fragment and its bound connection across activity
		// recreation, so onCreate and onDestroy run once rather than on every rebuild.
		setRetainInstance(true);

		if (getActivity() != null) {
			// Binds with the application context so the binding is not tied to any single activity
			// instance.
			mConnection.bind(getActivity().getApplicationContext());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (getActivity() != null) {
			// Unbinds with the same application context that was used to bind; if no activity is
			// attached, nothing is unbound.
			mConnection.unbind(getActivity().getApplicationContext());
		}
	}

	/**
	 * @return the transport of the bound connection
	 */
	public Transport getTransport() {
		return mConnection.getTransport();
	}

	/**
	 * @param accountId the account ID to switch to
	 */
	public void switchAccountTo(long accountId) {
		mConnection.switchAccountTo(accountId);
	}

	/**
	 * Resets the connection state
	 */
	public void resetConnectionState() {
		mConnection.resetConnectionState();
	}

	/**
	 * Starts the idle timer auto away countdown
	 */
	public void startAutoAwayMonitor() {
		mConnection.startAutoAwayMonitor();
	}

	/**
	 * Stops the idle timer auto away countdown
	 */
	public void stopAutoAwayMonitor() {
		mConnection.stopAutoAwayMonitor();
	}

	public void reconnect() {
		// Defaults to not forcing a reset of the retry count.
		reconnect(false);
	}

	/**
	 * reconnect the connection
	 */
	public void reconnect(boolean forceRetryCountReset) {
		mConnection.reconnect(forceRetryCountReset);
	}

	/**
	 * @return the current value of how many times a reconnect has been attempted.
	 */
	public int getCurrentReconnectionRetryCount() {
		return mConnection.getCurrentReconnectionRetryCount();
	}
}
