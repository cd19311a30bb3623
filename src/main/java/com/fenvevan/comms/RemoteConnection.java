/*
 * Declares a connection contract: reconnecting, retry count, state reset, transport access,
 * auto-away monitoring, local IP lookup and account switching.
 */
package com.fenvevan.comms;

public interface RemoteConnection {

	void reconnect(boolean forceReconnect);

	int getCurrentReconnectionRetryCount();

	void resetConnectionState();

	ClientTransport getTransport();

	void startAutoAwayMonitor();
	
	void stopAutoAwayMonitor();

	String tryGetLocalIpAddress();

    public void switchAccountTo( long accountId );

    public Account getCurrentAccount();
	
}
