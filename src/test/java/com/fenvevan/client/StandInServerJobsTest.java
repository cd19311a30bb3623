package com.fenvevan.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenvevan.client.protocol.packet.MXitAllowSubRequest;
import com.fenvevan.client.protocol.packet.MXitGetContactsResponse;
import com.fenvevan.client.protocol.packet.MXitGetGenericResponse;
import com.fenvevan.client.protocol.packet.MXitGetMMRequest;
import com.fenvevan.client.protocol.packet.MXitGetMMResponse;
import com.fenvevan.client.protocol.packet.MXitGetMsgResponse;
import com.fenvevan.client.protocol.packet.MXitGetPresenceResponse;
import com.fenvevan.client.protocol.packet.MXitGetRaisedMsgEventResponse;
import com.fenvevan.client.protocol.packet.MXitGetSubscriptionResponse;
import com.fenvevan.client.protocol.packet.MXitKeepAliveRequest;
import com.fenvevan.client.protocol.packet.MXitKeepAliveResponse;
import com.fenvevan.client.protocol.packet.MXitLoginRequest;
import com.fenvevan.client.protocol.packet.MXitLoginResponse;
import com.fenvevan.client.protocol.packet.MXitLogoutRequest;
import com.fenvevan.client.protocol.packet.MXitLogoutResponse;
import com.fenvevan.client.protocol.packet.MXitMsgEventRequest;
import com.fenvevan.client.protocol.packet.MXitRegisterRequest;
import com.fenvevan.client.protocol.packet.MXitRegisterResponse;
import com.fenvevan.client.protocol.packet.MXitRequest;
import com.fenvevan.client.protocol.packet.MXitResponse;
import com.fenvevan.client.protocol.packet.MXitSendGenericRequest;
import com.fenvevan.client.protocol.packet.MXitSendMsgRequest;
import com.fenvevan.client.protocol.packet.MXitSubscribeRequest;
import com.fenvevan.client.protocol.packet.RosterItem;
import com.fenvevan.client.protocol.packet.multimedia.DownloadFileRequest;
import com.fenvevan.client.protocol.packet.multimedia.DownloadFileResponse;
import com.fenvevan.client.protocol.packet.multimedia.OfferFileResponse;
import com.fenvevan.client.protocol.packet.multimedia.SendFileDirectRequest;
import com.fenvevan.client.protocol.packet.multimedia.SendFileDirectResponse;
import com.fenvevan.client.protocol.packet.multimedia.StartDownloadFileRequest;
import com.fenvevan.client.protocol.packet.multimedia.StartDownloadFileResponse;
import com.fenvevan.client.socket.packet.GenericPacket;
import com.fenvevan.client.socket.packet.PacketFactory;
import com.fenvevan.client.socket.packet.groupchat.AddGroupMembers;
import com.fenvevan.client.socket.packet.groupchat.CreateGroup;
import com.fenvevan.client.socket.packet.groupchat.CreateGroupResponse;
import com.fenvevan.client.socket.packet.groupchat.GroupChat;
import com.fenvevan.client.socket.packet.groupchat.SendTextMessage;
import com.fenvevan.client.socket.packet.groupchat.TextMessageEvent;

import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.socket.SocketStandIn;

/**
 * The client library's jobs (login, registration, roster, chat, generic JSON channel, files) over
 * loopback against the messaging-server stand-in, with the connection wired as the app wires it.
 */
public class StandInServerJobsTest {

	private SocketStandIn server;
	private int seq = 1;

	@Before
	public void setUp() throws Exception {
		server = new SocketStandIn();
		server.start(0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private <T extends MXitRequest> T send(Loopback.Client c, T request) throws Exception {
		request.setSequence(seq++);
		c.session.write(request);
		return request;
	}

	/** The next packet of the given type, passing over pushes of other types. */
	private static <T> T until(Loopback.Client c, Class<T> type) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		Object o;
		while ((o = c.received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
			if (type.isInstance(o)) {
				return type.cast(o);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " arrived");
	}

	private Loopback.Client login(String id, String password) throws Exception {
		Loopback.Client c = new Loopback.Client(server.getPort());
		MXitRequest req = send(c, new MXitLoginRequest(74, id, password, "E-7.4.0-Y-test/robo", false, "utf8=true;w=480;h=800",
				"DC1", 0L, "27", "en", 150000, 74, 0L, null));
		MXitLoginResponse r = until(c, MXitLoginResponse.class);
		assertEquals(req.getSequence(), r.getSequence());
		assertEquals(0, r.getErrorCode());
		until(c, MXitGetContactsResponse.class);
		return c;
	}

	@Test
	public void registerInviteAcceptAndChatBothWays() throws Exception {
		Loopback.Client a = new Loopback.Client(server.getPort());
		send(a, new MXitRegisterRequest(74, "Anna", "pw-a", "E-7.4.0-Y-test/robo", 150000, "Anna", "1990-01-02", false, "ZA",
				"utf8=true", "DC1", 0L, "27", "en", 74, 0L, true));
		MXitRegisterResponse reg = until(a, MXitRegisterResponse.class);
		assertEquals(0, reg.getErrorCode());
		String annaAddress = reg.getRMXitId();
		assertNotNull(annaAddress);
		assertTrue(until(a, MXitGetContactsResponse.class).getRosterItems().isEmpty());
		Loopback.Client b = login("27821112222", "pw-b");

		// invite, pushed to the other user, accepted: both rosters hold a friend
		send(a, new MXitSubscribeRequest(74, reg.getRMsisdn(), "Friends", "27821112222", "Ben", 0, "hi Ben"));
		RosterItem pending = until(a, MXitGetContactsResponse.class).getRosterItems().iterator().next();
		assertEquals('P', pending.getSubType());
		MXitGetSubscriptionResponse.Subscription invite = until(b, MXitGetSubscriptionResponse.class).getMsSubscriptions().iterator().next();
		assertEquals(annaAddress, invite.getMsisdn());
		assertEquals("hi Ben", invite.getMsg());
		send(b, new MXitAllowSubRequest(74, "27821112222", annaAddress, "", "Anna"));
		RosterItem friend = until(b, MXitGetContactsResponse.class).getRosterItems().iterator().next();
		assertEquals(annaAddress, friend.getMsisdn());
		assertEquals('B', friend.getSubType());
		assertEquals(1, friend.getPresence());
		assertEquals('B', until(a, MXitGetContactsResponse.class).getRosterItems().iterator().next().getSubType());
		assertEquals(1, until(a, MXitGetPresenceResponse.class).getPresenceItems().get(0).getRPresence());

		// chat both ways, with a read receipt back to the sender
		send(b, new MXitSendMsgRequest(74, "27821112222", annaAddress, "hello Anna", 1, 518, "d1", null));
		MXitGetMsgResponse toAnna = until(a, MXitGetMsgResponse.class);
		assertEquals("27821112222", toAnna.getRJid());
		assertEquals("hello Anna", toAnna.getRMsg());
		assertEquals("d1", toAnna.getRMsgId());
		send(a, new MXitMsgEventRequest(74, reg.getRMsisdn(), "27821112222", "d1", 4));
		MXitGetRaisedMsgEventResponse read = until(b, MXitGetRaisedMsgEventResponse.class);
		assertEquals(annaAddress, read.getUserId());
		assertEquals(4, read.getEvent());
		send(a, new MXitSendMsgRequest(74, reg.getRMsisdn(), "27821112222", "hello Ben", 1, 0));
		assertEquals("hello Ben", until(b, MXitGetMsgResponse.class).getRMsg());

		// the keep-alive reply carries the request's sequence
		MXitRequest ping = send(a, new MXitKeepAliveRequest(74, reg.getRMsisdn()));
		assertEquals(ping.getSequence(), until(a, MXitKeepAliveResponse.class).getSequence());
		a.close();
		b.close();
	}

	@Test
	public void messageToOfflineUserArrivesAtNextLoginAndWrongPasswordIsRefused() throws Exception {
		Loopback.Client b = login("27821113333", "pw-b");
		send(b, new MXitLogoutRequest(74, "27821113333", true));
		until(b, MXitLogoutResponse.class);
		b.close();
		Loopback.Client a = login("27821114444", "pw-a");
		send(a, new MXitSendMsgRequest(74, "27821114444", "27821113333", "while you were out", 1, 0));

		Loopback.Client wrong = new Loopback.Client(server.getPort());
		send(wrong, new MXitLoginRequest(74, "27821113333", "guess", "E-7.4.0-Y-test/robo", false, "utf8=true", "DC1", 0L, "27",
				"en", 150000, 74, 0L, null));
		assertEquals(3, until(wrong, MXitLoginResponse.class).getErrorCode());
		wrong.close();

		Loopback.Client again = login("27821113333", "pw-b");
		MXitGetMsgResponse kept = until(again, MXitGetMsgResponse.class);
		assertEquals("27821114444", kept.getRJid());
		assertEquals("while you were out", kept.getRMsg());
		a.close();
		again.close();
	}

	private static GenericPacket generic(Loopback.Client c) throws Exception {
		MXitGetGenericResponse r = until(c, MXitGetGenericResponse.class);
		return PacketFactory.create(r.getItem().getSubSystem(), r.getItem().getDataPacketType(),
				new String(r.getItem().getData(), "UTF-8"));
	}

	private MXitSendGenericRequest groupRequest(String from, GroupChat packet) {
		MXitSendGenericRequest req = new MXitSendGenericRequest(74, from);
		req.getItem().setContactAddress("");
		req.getItem().setSubSystem(300022);
		req.getItem().setDataPacketType((short) packet.getPacketType());
		req.getItem().setData(packet.encodeBinary());
		return req;
	}

	@Test
	public void groupChatOverTheGenericChannel() throws Exception {
		Loopback.Client a = login("27821115555", "pw-a");
		Loopback.Client b = login("27821116666", "pw-b");
		CreateGroup create = new CreateGroup("27821115555", "Hikers", "weekend");
		send(a, groupRequest("27821115555", create));
		CreateGroupResponse created = (CreateGroupResponse) generic(a);
		assertEquals(0, created.getResult());
		assertEquals(create.getMessageId(), created.getMessageId());
		String group = created.getGroupId();

		AddGroupMembers add = new AddGroupMembers("27821115555", group);
		add.setGroupMembers(new Vector<String>(java.util.Arrays.asList("27821116666")));
		send(a, groupRequest("27821115555", add));
		send(a, groupRequest("27821115555", new SendTextMessage("27821115555", group, "who's in?")));
		GenericPacket event;
		while (!((event = generic(b)) instanceof TextMessageEvent)) {
			// the member-added event comes first
		}
		assertEquals("who's in?", ((TextMessageEvent) event).getText());
		assertEquals("27821115555", ((TextMessageEvent) event).getUserId());
		assertEquals(group, ((TextMessageEvent) event).getGroupId());
		a.close();
		b.close();
	}

	@Test
	public void fileSentDirectIsOfferedAndDownloaded() throws Exception {
		Loopback.Client a = login("27821117777", "pw-a");
		Loopback.Client b = login("27821118888", "pw-b");
		byte[] data = new byte[70000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		send(a, new MXitGetMMRequest(74, "27821117777", new SendFileDirectRequest(data.length, new String[] { "27821118888" },
				"photo.jpg", "image/jpeg", "a photo", 0, data)));
		SendFileDirectResponse sent = (SendFileDirectResponse) until(a, MXitGetMMResponse.class).getChunk();
		assertEquals(0, sent.getContacts().get(0).getStatus());

		OfferFileResponse offer = (OfferFileResponse) until(b, MXitGetMMResponse.class).getChunk();
		assertEquals(sent.getStoreId(), offer.getId());
		assertEquals("27821117777", offer.getJid());
		assertEquals(data.length, offer.getSize());
		send(b, new MXitGetMMRequest(74, "27821118888", new StartDownloadFileRequest(2, String.valueOf(offer.getId()))));
		StartDownloadFileResponse start = (StartDownloadFileResponse) until(b, MXitGetMMResponse.class).getChunk();
		assertEquals("photo.jpg", start.getName());
		byte[] got = new byte[start.getSize()];
		for (int offset = 0; offset < got.length;) {
			send(b, new MXitGetMMRequest(74, "27821118888", new DownloadFileRequest(start.getRequestId(), offset, 50000)));
			DownloadFileResponse part = (DownloadFileResponse) until(b, MXitGetMMResponse.class).getChunk();
			assertEquals(offset, part.getOffset());
			assertFalse(part.getData().length == 0);
			System.arraycopy(part.getData(), 0, got, offset, part.getData().length);
			offset += part.getData().length;
		}
		assertArrayEquals(data, got);
		a.close();
		b.close();
	}
}
