/*
 * Checks that client requests are decoded by the Loopback server and that its canned answers are
 * decoded by the client, over a real local socket. Each test writes a packet on client.session,
 * takes the decoded request from server.received with Loopback.next, then takes the answer from
 * client.received. Sequence numbers set on requests are expected back on the responses, which is
 * how an answer is matched to its request.
 */
package com.fenvevan.client;

import static com.fenvevan.client.Loopback.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvevan.client.protocol.packet.MXitGetGenericResponse;
import com.fenvevan.client.protocol.packet.MXitGetMMRequest;
import com.fenvevan.client.protocol.packet.MXitGetMMResponse;
import com.fenvevan.client.protocol.packet.MXitGetMsgResponse;
import com.fenvevan.client.protocol.packet.MXitLoginRequest;
import com.fenvevan.client.protocol.packet.MXitLoginResponse;
import com.fenvevan.client.protocol.packet.MXitRegisterRequest;
import com.fenvevan.client.protocol.packet.MXitRegisterResponse;
import com.fenvevan.client.protocol.packet.MXitSendGenericRequest;
import com.fenvevan.client.protocol.packet.MXitSendGenericResponse;
import com.fenvevan.client.protocol.packet.MXitSendMsgRequest;
import com.fenvevan.client.protocol.packet.MXitSendMsgResponse;
import com.fenvevan.client.protocol.packet.multimedia.OfferFileResponse;
import com.fenvevan.client.protocol.packet.multimedia.SendFileDirectRequest;
import com.fenvevan.client.protocol.util.Encryption;
import com.fenvevan.client.socket.packet.groupchat.GroupChat;
import com.fenvevan.client.socket.packet.groupchat.SendTextMessage;
import com.fenvevan.client.socket.packet.groupchat.SendTextMessageResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 1-4 of the client library: requests encoded by the client are decoded by the server
 * endpoint, and its answers are decoded by the client, over loopback.
 */
public class ClientSocketJobsTest {

	private Loopback.Server server;
	private Loopback.Client client;

	@Before
	public void connect() throws Exception {
		server = new Loopback.Server();
		// The client connects to the port the server bound, so the server must exist first.
		client = new Loopback.Client(server.port);
	}

	@After
	public void close() {
		client.close();
		server.stop();
	}

	@Test(timeout = 20000)
	public void loginIsAnsweredWithTheSession() throws Exception {
		// The password is encrypted under "CID", the same way the stand-alone client sends it, so
		// the server side can be checked by decrypting.
		MXitLoginRequest login = new MXitLoginRequest(74, "27820000000", Encryption.encrypt("CID", "secret"),
				"E-7.0.0-Y-brand/model", false, "utf8=true;w=480", "DC1", 12345, "27", "en", 150000, 74, 99L,
				new String[] { "wipe:1" });
		login.setSequence(5);
		client.session.write(login);

		MXitLoginRequest got = next(server.received, MXitLoginRequest.class);
		assertEquals("27820000000", got.getMsisdn());
		assertEquals("secret", Encryption.decrypt("CID", got.getMsPassword()));
		assertEquals(74, got.getMsProtocolVer());
		assertEquals(99L, got.getMsLastRosterModified());

		MXitLoginResponse r = next(client.received, MXitLoginResponse.class);
		assertEquals(5, r.getSequence());
		assertEquals(0, r.getErrorCode());
		// The session id, the id m123, the voip address and a roster time one below Loopback.TIME
		// are the server's canned login answer.
		assertEquals(1234, r.getRSessionId());
		assertEquals("m123", r.getRMXitId());
		assertEquals(Loopback.TIME - 1, r.getRLastRosterModified());
		assertEquals("sip.example", r.getrVoipAddress());
	}

	@Test(timeout = 20000)
	public void registrationIsAnsweredWithTheNewId() throws Exception {
		MXitRegisterRequest reg = new MXitRegisterRequest(74, "Alice", Encryption.encrypt("CID", "secret"),
				"E-7.0.0-Y-brand/model", 150000, "Alice", "1990-01-31", true, "ZA", "utf8=true", "DC1", 12345, "27", "en", 74,
				0L, true);
		reg.setSequence(6);
		client.session.write(reg);

		MXitRegisterRequest got = next(server.received, MXitRegisterRequest.class);
		// The server must have decoded the frame as command 11, the register request, not as a
		// login.
		assertEquals(11, got.getCmd());
		assertEquals("Alice", got.getMsisdn());
		// Fields without getters are checked through toString, which prints each as name=[value].
		// The string is also the failure message, so a failure shows every field.
		assertTrue(got.toString(), got.toString().contains("msDateOfBirth=[1990-01-31]") && got.toString().contains(
				"msGenerateCredentials=[true]"));

		MXitRegisterResponse r = next(client.received, MXitRegisterResponse.class);
		assertEquals(6, r.getSequence());
		assertEquals(0, r.getErrorCode());
		assertEquals("m123", r.getRMXitId());
		assertEquals("Alice", r.getRMsisdn());
		assertEquals(Loopback.TIME - 1, r.getRLastRosterModified());
		assertEquals(Loopback.TIME - 2, r.getRLastProfileModified());
	}

	@Test(timeout = 20000)
	public void chatMessageAndGroupChatPacketGoThrough() throws Exception {
		MXitSendMsgRequest msg = new MXitSendMsgRequest(74, "m123", "m456", "hello", 1, 0);
		msg.setSequence(7);
		client.session.write(msg);
		assertEquals("hello", next(server.received, MXitSendMsgRequest.class).getMsMsg());
		// One send yields two packets on the client: the acknowledgement carrying sequence 7, then
		// a pushed message from m456 echoing the text.
		assertEquals(7, next(client.received, MXitSendMsgResponse.class).getSequence());
		MXitGetMsgResponse in = next(client.received, MXitGetMsgResponse.class);
		assertEquals("m456", in.getRJid());
		assertEquals("re: hello", in.getRMsg());

		SendTextMessage text = new SendTextMessage("m123", "g1", "hi all");
		MXitSendGenericRequest generic = new MXitSendGenericRequest(74, "m123");
		// The group chat packet rides inside a generic request. The subsystem and packet type
		// travel with the binary data so that the receiver can pick the decoder, as
		// GroupChat.create does for the reply below.
		generic.getItem().setSubSystem(300022);
		generic.getItem().setDataPacketType((short) text.getPacketType());
		generic.getItem().setData(text.encodeBinary());
		generic.setSequence(8);
		client.session.write(generic);
		assertEquals(300022, next(server.received, MXitSendGenericRequest.class).getItem().getSubSystem());
		assertEquals(8, next(client.received, MXitSendGenericResponse.class).getSequence());

		MXitGetGenericResponse push = next(client.received, MXitGetGenericResponse.class);
		// create builds an empty packet from the type number, and parseBinary fills it from the
		// payload. The match id must equal the request's, which pairs reply to request.
		SendTextMessageResponse reply = (SendTextMessageResponse) GroupChat.create(push.getItem().getDataPacketType());
		reply.parseBinary(push.getItem().getData());
		assertEquals(0, reply.getResult());
		assertEquals(text.getMatchId(), reply.getMatchId());
		assertEquals("g1", reply.getGroupId());
		assertEquals("ev-hi all", reply.getEventId());
	}

	@Test(timeout = 20000)
	public void fileChunkIsAnsweredWithAnOffer() throws Exception {
		byte[] data = new byte[3000]; // a frame larger than the 1024 bytes a session first reads into
		for (int i = 0; i < data.length; i++) {
			// (byte) i wraps every 256, so the payload spans all byte values, and a dropped or
			// misplaced chunk fails assertArrayEquals.
			data[i] = (byte) i;
		}
		client.session.write(new MXitGetMMRequest(74, 9, "m123", new SendFileDirectRequest(data.length,
				new String[] { "m456" }, "a.txt", "text/plain", "note", 0, data)));

		SendFileDirectRequest sent = (SendFileDirectRequest) next(server.received, MXitGetMMRequest.class).getChunk();
		assertEquals("m456", sent.getJids().get(0));
		assertArrayEquals(data, sent.getData());

		OfferFileResponse offer = (OfferFileResponse) next(client.received, MXitGetMMResponse.class).getChunk();
		// Id 77, timestamp TIME and flags 2 come from the server's canned offer. The sender, size,
		// name, type and description must match what was sent.
		assertEquals(77L, offer.getId());
		assertEquals("m123", offer.getJid());
		assertEquals(data.length, offer.getSize());
		assertEquals("a.txt", offer.getName());
		assertEquals("text/plain", offer.getMimeType());
		assertEquals("note", offer.getDescription());
		assertEquals(Loopback.TIME, offer.getTimestamp());
		assertEquals(2L, offer.getFlags());
	}
}
