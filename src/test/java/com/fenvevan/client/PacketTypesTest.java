package com.fenvevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fenvevan.client.http.HttpStatusCode;
import com.fenvevan.client.http.packet.verification.RequestOtpResponse;
import com.fenvevan.client.socket.packet.GenericPacket;
import com.fenvevan.client.socket.packet.SearchResponse;
import com.fenvevan.client.socket.packet.friendsuggest.FriendSuggestPacketType;

import org.junit.Test;

/**
 * Packet types: replies are typed as replies, and success statuses count as success.
 */
public class PacketTypesTest {

	/** A friend-suggest reply without a PacketType keeps the reply type ClientTransport routes it by. */
	@Test
	public void replyWithoutPacketTypeKeepsTheReplyType() throws Exception {
		GenericPacket reply = SearchResponse.create(FriendSuggestPacketType.VIRAL_LOOP_RESPONSE);
		reply.parse("{\"PacketId\":5,\"Response\":{\"Result\":1}}");
		assertEquals(FriendSuggestPacketType.VIRAL_LOOP_RESPONSE, reply.getPacketType());
	}

	@Test
	public void createdReplyIsASuccess() {
		RequestOtpResponse r = new RequestOtpResponse();
		r.setResponse("{\"Msisdn\":\"27820000000\"}", HttpStatusCode.CREATED);
		assertFalse(r.hasError());
		assertEquals("27820000000", r.getMsisdn());
	}
}
