/*
 * Contract for writing a ClientPacket as bytes for a session; it returns a ByteBuffer, which may
 * differ from the one passed in.
 */
package com.fenvevan.client.protocol.nio;

import com.fenvevan.client.protocol.packet.ClientPacket;

import java.nio.ByteBuffer;

//--------------------------------------------------------------------------------------------------
public interface ClientEncoder {
	ByteBuffer encode(IoSession session, ByteBuffer buffer, ClientPacket packet) throws Exception;

}
