/*
 * Session contract: the account in use, request sending that returns a future, a first-login flag
 * and auto-away monitor control.
 */
package com.fenvevan.comms;

import com.fenvevan.client.protocol.packet.MXitRequest;
import com.fenvevan.comms.future.RequestFuture;

public interface Connection {
	public Account getAccount();
	public RequestFuture sendRequest(MXitRequest request);
	public boolean isFirstLoginForSession();
	public void startAutoAwayMonitor();
	public void stopAutoAwayMonitor();
}
