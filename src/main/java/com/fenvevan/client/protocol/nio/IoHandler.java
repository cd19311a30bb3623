/*
 * Callbacks that sessions make to application code: lifecycle changes, idleness, errors, and
 * messages received or sent; each may throw.
 */
package com.fenvevan.client.protocol.nio;

//--------------------------------------------------------------------------------------------------
public interface IoHandler {
	// --- session association notifications ---
	public void sessionCreated(IoSession session) throws Exception;
	public void sessionOpened(IoSession session) throws Exception;
	public void sessionClosed(IoSession session) throws Exception;
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception;

	public void exceptionCaught(IoSession session, Throwable cause) throws Exception;
	public void messageReceived(IoSession session, Object message) throws Exception;
	public void messageSent(IoSession session, Object message) throws Exception;

}
