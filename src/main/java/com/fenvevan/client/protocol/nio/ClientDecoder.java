/*
 * Contract for turning bytes from a buffer into a ClientPacket for a given session;
 * implementations may throw.
 */
package com.fenvevan.client.protocol.nio;

import com.fenvevan.client.protocol.packet.ClientPacket;

import java.nio.ByteBuffer;

//--------------------------------------------------------------------------------------------------
public interface ClientDecoder {
	ClientPacket decode(IoSession session, ByteBuffer buffer) throws Exception;

}
