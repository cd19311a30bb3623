/*
 * Declares session operations: login, logout and keep-alive return RequestFutures, while the rest
 * take sent and received packets or retransmit messages.
 */
package com.fenvevan.comms;

import com.fenvevan.client.protocol.packet.MXitRequest;
import com.fenvevan.client.protocol.packet.MXitResponse;
import com.fenvevan.comms.future.RequestFuture;

public interface SessionControl
{
	RequestFuture login();

	RequestFuture logout(boolean forceLogout);

	RequestFuture sendKeepAlive();

	void packetSent(MXitRequest request);

	void packetReceived(MXitRequest request, MXitResponse response);

    void retransmitMessages();

}
