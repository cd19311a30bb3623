/*
 * A DefaultClientFuture that also carries the IoSession it concerns; the session is stored and
 * read through plain accessors, with no synchronization of their own.
 */
package com.fenvevan.client.protocol.nio;

import com.fenvevan.client.protocol.common.DefaultClientFuture;

//--------------------------------------------------------------------------------------------------
public class CloseFuture extends DefaultClientFuture {
	private IoSession session;

	//----------------------------------------------------------------------------------------------
	public void setSession(IoSession session) {
		this.session = session;
	}

	//----------------------------------------------------------------------------------------------
	public IoSession getSession() {
		return this.session;
	}

}
