package com.fenvevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvevan.client.http.HttpStatusCode;
import com.fenvevan.client.http.packet.verification.RequestOtpResponse;
import com.fenvevan.client.protocol.packet.MXitGetExtProfileResponse;
import com.fenvevan.client.socket.packet.GenericPacket;
import com.fenvevan.client.socket.packet.SearchResponse;
import com.fenvevan.client.socket.packet.friendsuggest.FriendSuggestPacketType;
import com.fenvevan.client.socket.packet.groupchat.CreateGroup;
import com.fenvevan.client.socket.packet.groupchat.GetGroupHistoryResponse;
import com.fenvevan.client.socket.packet.groupchat.GroupChat;
import com.fenvevan.client.socket.packet.groupchat.TextMessageEvent;
import com.fenvevan.client.socket.packet.makefriends.EnterMakeFriendsRequest;
import com.fenvevan.client.socket.packet.makefriends.MakeFriendsPacket;
import com.fenvevan.comms.future.GenericPacketMatcher;

import java.nio.ByteBuffer;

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

	/** A group history holding an entry of a type the client does not know still gives the texts. */
	@Test
	public void historyKeepsTextsAroundAnUnknownEntry() throws Exception {
		GetGroupHistoryResponse history = new GetGroupHistoryResponse();
		history.parse("{\"PacketType\":27,\"Response\":{\"Result\":0},\"RequestedCount\":50,\"RequestedDirection\":0,"
				+ "\"FeedEntries\":[{\"FeedId\":2,\"PacketType\":99,\"FeedPayload\":{\"PacketType\":99}},"
				+ "{\"FeedId\":1,\"PacketType\":19,\"FeedPayload\":{\"PacketType\":19,\"GroupId\":\"g1\",\"Text\":\"hi team\"}}]}");
		assertEquals(2, history.getCount());
		assertEquals("hi team", ((TextMessageEvent) history.getFeed()[1].getPayload()).getText());
	}

	/** A profile reply without users is still written for a client older than version 59. */
	@Test
	public void emptyProfileReplyIsWrittenForAnOldClient() throws Exception {
		ByteBuffer buf = new MXitGetExtProfileResponse(58, 1).getSocketPacket(ByteBuffer.allocate(1024), false);
		assertTrue(new String(buf.array(), 0, buf.position(), "ISO-8859-1").startsWith("26\0" + "0"));
	}

	/** A make-friends or group reply without a message id is matched to no request, and nothing throws. */
	@Test
	public void replyWithoutAMessageIdMatchesNoRequest() throws Exception {
		GenericPacket makeFriends = MakeFriendsPacket.create(2);
		makeFriends.parse("{\"status\":0}");
		GenericPacket group = GroupChat.create(2);
		group.parse("{\"Response\":{\"Result\":0}}");
		GenericPacketMatcher<GenericPacket, GenericPacket> matcher = new GenericPacketMatcher<GenericPacket, GenericPacket>();
		assertFalse(matcher.match(new EnterMakeFriendsRequest(), makeFriends));
		assertFalse(matcher.match(new CreateGroup("me", "Team", "plans"), group));
	}
}
