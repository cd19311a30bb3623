package com.fenvevan.comms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.fenvevan.util.LogUtils;

/**
 * Listen to changes in TCP/IP connectivity, since this has many possible paths
 * and we need to ensure connection availability
 * 
 */
public class ConnectivityChangeListener extends BroadcastReceiver
{
	/**
	 * Null until the first non-CONNECTING state is handled, so the first DISCONNECTED, SUSPENDED
	 * or CONNECTED state always gets acted on.
	 */
	private NetworkInfo.State	previousNetworkState;
	private ClientConnection	connection;

	public ConnectivityChangeListener (ClientConnection connection)
	{
		this.connection = connection;
	}

	@Override
	public void onReceive (Context context, Intent intent)
	{
		NetworkInfo networkInfo = null;

		// Before Ice Cream Sandwich the broadcast extra carries the network info. Otherwise the
		// currently active network is queried, falling back to the broadcast extra when there is
		// no active network. Either way it may be null, and then the broadcast is ignored.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			networkInfo = (NetworkInfo) intent.getParcelableExtra (ConnectivityManager.EXTRA_NETWORK_INFO);
		}
		else
		{
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService (Context.CONNECTIVITY_SERVICE);
			if (manager != null)
			{
				networkInfo = manager.getActiveNetworkInfo ();
			}
			if (networkInfo == null)
			{
				networkInfo = (NetworkInfo) intent.getParcelableExtra (ConnectivityManager.EXTRA_NETWORK_INFO);
			}
		}

		if (networkInfo != null)
		{
			NetworkInfo.State state = networkInfo.getState ();
			LogUtils.d ("NetworkInfo.State=" + state.toString ());

			// CONNECTING never updates previousNetworkState, so a later CONNECTED still counts as
			// a change. Other unhandled states are recorded without any call.
			if (state != NetworkInfo.State.CONNECTING && (previousNetworkState == null || previousNetworkState != state))
			{
				/*
				 * The same broadcast receiver catches the change in the network state, ignore it if its the same as the
				 * one before
				 */
				if (state == NetworkInfo.State.DISCONNECTED || state == NetworkInfo.State.SUSPENDED)
				{
					connection.processNoNetwork ();
				}
				else if (state == NetworkInfo.State.CONNECTED)
				{
					connection.processNetworkAvailable ();
				}

				previousNetworkState = state;
			}
		}
	}
}
