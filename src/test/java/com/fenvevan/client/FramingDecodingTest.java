package com.fenvevan.client;

import static com.fenvevan.client.Loopback.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvevan.client.protocol.common.ClientPacketEncoder;
import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.packet.ClientPacket;
import com.fenvevan.client.protocol.packet.MXitGetConfigurationResponse;
import com.fenvevan.client.protocol.packet.MXitGetGenericResponse;
import com.fenvevan.client.protocol.packet.MXitGetMMResponse;
import com.fenvevan.client.protocol.packet.MXitGetMsgResponse;
import com.fenvevan.client.protocol.packet.MXitInvalidResponse;
import com.fenvevan.client.protocol.packet.MXitKeepAliveResponse;
import com.fenvevan.client.protocol.packet.MXitLoginRequest;
import com.fenvevan.client.protocol.packet.MXitLoginResponse;
import com.fenvevan.client.protocol.packet.MXitRegisterResponse;
import com.fenvevan.client.protocol.packet.MXitSendMsgResponse;
import com.fenvevan.client.protocol.packet.MXitSubscribeResponse;
import com.fenvevan.client.protocol.packet.multimedia.GetAndTransformFileResponse;
import com.fenvevan.client.server.http.ClientRequestDecoder;
import com.fenvevan.client.utils.MarkupUtils;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Framing and decoding: frames written raw by a peer socket are read by the client connection
 * (IoSession and the socket ClientResponseDecoder, as comms/ClientConnection joins them).
 */
public class FramingDecodingTest {

	private ServerSocket server;
	private Socket peer;
	private Loopback.Client client;

	private void connect() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		client = new Loopback.Client(server.getLocalPort());
		client.session.setAttribute(ClientPacketEncoder.VERSION_ATTR, 74);
		peer = server.accept();
	}

	@After
	public void close() throws Exception {
		if (client != null) {
			client.close();
			peer.close();
			server.close();
		}
	}

	/** Sends one frame holding the given packet bodies, separated by 0x02; returns its size. */
	private int send(String... packets) throws Exception {
		byte[] body = String.join("\u0002", packets).getBytes("ISO-8859-1");
		byte[] head = ("ln=" + body.length + "\0").getBytes("ISO-8859-1");
		OutputStream out = peer.getOutputStream();
		out.write(head);
		out.write(body);
		out.flush();
		return head.length + body.length;
	}

	private int send(ClientPacket packet) throws Exception {
		ByteBuffer buf = new ClientPacketEncoder().encode(new IoSession(), ByteBuffer.allocate(4096), packet);
		byte[] frame = new byte[buf.remaining()];
		buf.get(frame);
		peer.getOutputStream().write(frame);
		return frame.length;
	}

	@Test(timeout = 30000)
	public void everyPacketOfAFrameIsDelivered() throws Exception {
		connect();
		send("7\0" + "10\0" + "0\0", "0\0" + "9\0" + "0\0" + "m456\u00011700\u00011\u0001id1\u00010\0hello");

		assertEquals(7, next(client.received, MXitSendMsgResponse.class).getSequence());
		assertEquals("hello", next(client.received, MXitGetMsgResponse.class).getRMsg());
	}

	@Test(timeout = 30000)
	public void errorStatusEndsAtThePacketSeparator() throws Exception {
		connect();
		send("8\0" + "10\0" + "5\u0001busy", "9\0" + "1000\0" + "0\0");

		MXitSendMsgResponse failed = next(client.received, MXitSendMsgResponse.class);
		assertEquals(5, failed.getErrorCode());
		assertEquals("busy", failed.getErrorMsg());
		assertEquals(9, next(client.received, MXitKeepAliveResponse.class).getSequence());
	}

	@Test(timeout = 30000)
	public void unknownCommandRejectsOnlyItsPacket() throws Exception {
		connect();
		send("3\0" + "17\0" + "0\0" + "x", "4\0" + "1000\0" + "0\0");

		assertEquals(999, next(client.received, MXitInvalidResponse.class).getCmd());
		assertEquals(4, next(client.received, MXitKeepAliveResponse.class).getSequence());
	}

	@Test(timeout = 30000)
	public void sevenByteFrameDoesNotStallTheConnection() throws Exception {
		connect();
		assertEquals(7, send("x\0"));
		send("4\0" + "1000\0" + "0\0");

		next(client.received, MXitInvalidResponse.class);
		assertEquals(4, next(client.received, MXitKeepAliveResponse.class).getSequence());
	}

	@Test(timeout = 30000)
	public void receivedSizesAddUpToTheBytesOnTheWire() throws Exception {
		connect();
		int text = send(new MXitSendMsgResponse(74, 3));
		MXitGetGenericResponse generic = new MXitGetGenericResponse(74, 0);
		generic.getItem().setSubSystem(300022);
		generic.getItem().setData("{}".getBytes("UTF-8"));
		int binary = send(generic);
		int pair = send("5\0" + "1000\0" + "0\0", "6\0" + "1000\0" + "0\0");

		assertEquals(text, next(client.received, MXitSendMsgResponse.class).getSize());
		assertEquals(binary, next(client.received, MXitGetGenericResponse.class).getSize());
		assertEquals(pair, next(client.received, MXitKeepAliveResponse.class).getSize()
				+ next(client.received, MXitKeepAliveResponse.class).getSize());
	}

	@Test(timeout = 30000)
	public void headerOnlyErrorChunkIsFramed() throws Exception {
		connect();
		send(new MXitGetMMResponse(74, 8, 404, "gone", new GetAndTransformFileResponse(true, 5L)));

		MXitGetMMResponse r = next(client.received, MXitGetMMResponse.class);
		assertEquals(8, r.getSequence());
		assertEquals(404, r.getErrorCode());
		assertEquals(null, ((GetAndTransformFileResponse) r.getChunk()).getData());
	}

	@Test(timeout = 30000)
	public void singleSubscribeRecordIsTheUserId() throws Exception {
		connect();
		send("3\0" + "6\0" + "0\0" + "m55");

		MXitSubscribeResponse r = next(client.received, MXitSubscribeResponse.class);
		assertEquals(0, r.getErrorCode());
		assertEquals("m55", r.getUserId());
	}

	@Test(timeout = 30000)
	public void shortOrEmptyLastFieldKeepsItsDefault() throws Exception {
		connect();
		// configuration whose last value is empty
		send("1\0" + "15\0" + "0\0" + "\u00012\u0001k1\u0001v1\u0001k2\u0001");
		// login and register without lastRosterModified, register without the hidden record
		send("2\0" + "1\0" + "0\0" + "1234\0" + "\u0001alice\u00011700\u0001ip\u000174\u00011\u00010\u0001100\u0001m123");
		send("3\0" + "11\0" + "0\0" + "1234\0" + "\u0001bob\u00011700\u0001ip\u000174\u00011\u00010\u0001100\u0001m124\0" + "1");
		send("4\0" + "11\0" + "0\0" + "1234\0" + "miss\u0001carol\u00011700\u0001ip\u000174\u00011");

		MXitGetConfigurationResponse cfg = next(client.received, MXitGetConfigurationResponse.class);
		assertEquals(2, cfg.getAttributes().size());
		assertEquals("k2", cfg.getAttributes().get(1).getName());
		assertEquals("", cfg.getAttributes().get(1).getValue());
		MXitLoginResponse login = next(client.received, MXitLoginResponse.class);
		assertEquals("m123", login.getRMXitId());
		assertEquals(0L, login.getRLastRosterModified());
		assertEquals("m124", next(client.received, MXitRegisterResponse.class).getRMXitId());
		assertEquals("carol", next(client.received, MXitRegisterResponse.class).getRMsisdn());
	}

	@Test
	public void httpEndpointReadsTheGetContactsFlag() throws Exception {
		MXitLoginRequest login = new MXitLoginRequest(74, "27820000000", "pw", "E-7.0.0-Y-b/m", true, "utf8=true", "DC1", 0,
				"27", "en", new String[] { "wipe:1" });
		IoSession session = new IoSession();
		ByteBuffer frame = new ClientPacketEncoder().encode(session, ByteBuffer.allocate(4096), login);

		assertTrue(((MXitLoginRequest) new ClientRequestDecoder().decode(session, frame.slice())).isMsGetContacts());
	}

	@Test
	public void dotBraceEmoticonKeepsOneDot() {
		assertEquals(Arrays.asList(".{x}"), MarkupUtils.getEmoticonShortcutsFromString("a.{x}b"));
		assertEquals("a.{x}b", MarkupUtils.stripMarkup("a.{x}b"));
	}
}
