package com.fenvevan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fenvevan.client.http.HttpStatusCode;
import com.fenvevan.client.http.packet.verification.RequestOtpResponse;
import com.fenvevan.client.socket.packet.GenericPacket;
import com.fenvevan.client.socket.packet.SearchResponse;
import com.fenvevan.client.socket.packet.addressbook.AddressbookPacketType;
import com.fenvevan.client.socket.packet.addressbook.UploadAddressbookResponse;
import com.fenvevan.client.socket.packet.friendsuggest.FriendSuggestPacketType;
import com.fenvevan.client.socket.packet.groupchat.GroupChat;
import com.fenvevan.client.socket.packet.groupchat.types.GroupChatPacketType;

import org.junit.Test;

/**
 * Packet types: replies are typed as replies, and success statuses count as success.
 */
public class PacketTypesTest {

	@Test
	public void replyWithoutPacketTypeKeepsTheReplyType() throws Exception {
		GenericPacket[] replies = { GroupChat.create(GroupChatPacketType.UPDATE_GROUP_INFO_RESPONSE),
				SearchResponse.create(FriendSuggestPacketType.VIRAL_LOOP_RESPONSE), new UploadAddressbookResponse() };
		int[] types = { GroupChatPacketType.UPDATE_GROUP_INFO_RESPONSE, FriendSuggestPacketType.VIRAL_LOOP_RESPONSE,
				AddressbookPacketType.UPLOAD_ADDRESSBOOK_RESPONSE };
		for (int i = 0; i < replies.length; i++) {
			replies[i].parse("{\"PacketId\":5,\"Response\":{\"Result\":1}}");
			assertEquals(replies[i].getClass().getSimpleName(), types[i], replies[i].getPacketType());
		}
	}

	@Test
	public void createdReplyIsASuccess() {
		RequestOtpResponse r = new RequestOtpResponse();
		r.setResponse("{\"Msisdn\":\"27820000000\"}", HttpStatusCode.CREATED);
		assertFalse(r.hasError());
		assertEquals("27820000000", r.getMsisdn());
	}
}
