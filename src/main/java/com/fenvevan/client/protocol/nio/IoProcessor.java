/*
 * Operations a session's processor must provide within this package: sending one packet and
 * closing a session.
 */
package com.fenvevan.client.protocol.nio;

import com.fenvevan.client.protocol.packet.ClientPacket;

//--------------------------------------------------------------------------------------------------
public abstract class IoProcessor {
	abstract void closeSession(IoSession session);
	abstract void write(IoSession session, ClientPacket packet) throws Exception;

}
