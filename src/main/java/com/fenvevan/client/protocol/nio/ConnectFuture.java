/*
 * A DefaultClientFuture for one outgoing connect, holding the session and an absolute deadline.
 * AsyncIoConnector sets the deadline when the connect starts and the session before connecting;
 * its connect loop compares the deadline to the clock to fail stalled connects.
 */
package com.fenvevan.client.protocol.nio;

import com.fenvevan.client.protocol.common.DefaultClientFuture;

//--------------------------------------------------------------------------------------------------
public class ConnectFuture extends DefaultClientFuture {
	private IoSession session;
	private long expiryTime;

	//----------------------------------------------------------------------------------------------
	public void setSession(IoSession session) {
		this.session = session;
	}

	//----------------------------------------------------------------------------------------------
	public IoSession getSession() {
		return session;
	}

	//----------------------------------------------------------------------------------------------
	public boolean isConnected() {
		// False until a session has been set.
		return session != null && session.isConnected();
	}

	//----------------------------------------------------------------------------------------------
	public void setTimeout(long timeoutInMillis) {
		// Stores an absolute time rather than a duration: a call at 10,000 ms with 30,000 gives an
		// expiry of 40,000.
		this.expiryTime = System.currentTimeMillis() + timeoutInMillis;
	}

	//----------------------------------------------------------------------------------------------
	public long getExpiryTime() {
		return expiryTime;
	}

}
