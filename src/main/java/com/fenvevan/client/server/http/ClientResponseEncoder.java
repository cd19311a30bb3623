/*
 * Placeholder HTTP encoder that refuses to encode anything: every call to encode throws, so HTTP
 * responses must go through the socket response path.
 */
package com.fenvevan.client.server.http;

import com.fenvevan.client.protocol.nio.ClientEncoder;
import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.packet.ClientPacket;

import java.nio.ByteBuffer;

public class ClientResponseEncoder implements ClientEncoder {
	public ByteBuffer encode(IoSession session, ByteBuffer buffer, ClientPacket message) {
		throw new RuntimeException("HTTP response is the same as socket - use socket response instead");
	}
}
