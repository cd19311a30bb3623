package com.fenvevan.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fenvevan.client.json.JSONObject;
import com.fenvevan.client.protocol.client.socket.ClientResponseDecoder;
import com.fenvevan.client.protocol.common.ClientPacketEncoder;
import com.fenvevan.client.protocol.nio.AsyncIoConnector;
import com.fenvevan.client.protocol.nio.ConnectFuture;
import com.fenvevan.client.protocol.nio.IdleStatus;
import com.fenvevan.client.protocol.nio.IoHandler;
import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.packet.ClientPacket;
import com.fenvevan.client.protocol.packet.GenericItem;
import com.fenvevan.client.protocol.packet.MXitGetGenericResponse;
import com.fenvevan.client.protocol.packet.MXitGetMMRequest;
import com.fenvevan.client.protocol.packet.MXitGetMMResponse;
import com.fenvevan.client.protocol.packet.MXitGetMsgResponse;
import com.fenvevan.client.protocol.packet.MXitLoginRequest;
import com.fenvevan.client.protocol.packet.MXitLoginResponse;
import com.fenvevan.client.protocol.packet.MXitLogoutRequest;
import com.fenvevan.client.protocol.packet.MXitLogoutResponse;
import com.fenvevan.client.protocol.packet.MXitRegisterRequest;
import com.fenvevan.client.protocol.packet.MXitRegisterResponse;
import com.fenvevan.client.protocol.packet.MXitRequest;
import com.fenvevan.client.protocol.packet.MXitSendGenericRequest;
import com.fenvevan.client.protocol.packet.MXitSendGenericResponse;
import com.fenvevan.client.protocol.packet.MXitSendMsgRequest;
import com.fenvevan.client.protocol.packet.MXitSendMsgResponse;
import com.fenvevan.client.protocol.packet.multimedia.OfferFileResponse;
import com.fenvevan.client.protocol.packet.multimedia.SendFileDirectRequest;
import com.fenvevan.client.server.ClientEndpoint;
import com.fenvevan.client.server.ClientEndpointListener;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helpers: a messaging server built on the library's ClientSocketEndpoint (127.0.0.1, free
 * port) that answers each request, and a client connection wired as comms/ClientConnection wires
 * it (AsyncIoConnector, ClientPacketEncoder, socket ClientResponseDecoder).
 */
final class Loopback {

	/**
	 * Fixed timestamp put into every reply so tests can compare exact values; other timestamps are
	 * derived as TIME - 1 and TIME - 2 to keep them distinct from it.
	 */
	static final long TIME = 1700000000000L;

	private Loopback() {
	}

	/**
	 * Each call removes one item, so queued replies must be read in arrival order. The test fails
	 * with "nothing arrived" if nothing comes within five seconds, and fails with the object
	 * itself in the message if it has the wrong type.
	 */
	static <T> T next(BlockingQueue<?> queue, Class<T> type) throws InterruptedException {
		Object o = queue.poll(5, TimeUnit.SECONDS);
		assertNotNull("nothing arrived", o);
		assertTrue("got " + o, type.isInstance(o));
		return type.cast(o);
	}

	/**
	 * All listener callbacks except packetReceived do nothing. The queue is filled from the
	 * endpoint's thread and drained by the test thread, which is why it is a blocking queue.
	 */
	static final class Server implements ClientEndpointListener {
		final BlockingQueue<ClientPacket> received = new LinkedBlockingQueue<ClientPacket>();
		final ClientEndpoint endpoint = ClientEndpoint.createSocketEndpoint(null);
		final int port;

		Server() throws Exception {
			// Binding to port 0 lets the OS pick a free port. The probe is closed before the
			// endpoint binds, so the port is free again when start is called.
			ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			port = probe.getLocalPort();
			probe.close();
			endpoint.addListener(this);
			endpoint.start("127.0.0.1", port);
		}

		@Override
		public void packetReceived(ClientEndpoint e, IoSession s, ClientPacket p) {
			// The packet is queued before it is answered, so a test can still inspect the request
			// when building the reply throws.
			received.add(p);
			try {
				// Every packet is treated as a request; one of another type raises
				// ClassCastException, which is wrapped below like any other failure.
				answer(s, (MXitRequest) p);
			} catch (Exception ex) {
				// The listener method cannot throw checked exceptions, but answer throws
				// Exception, so failures are rethrown unchecked.
				throw new RuntimeException(ex);
			}
		}

		/**
		 * Direct replies carry the request's own sequence so the client can pair them with the
		 * request. A request of any type not listed here gets no reply at all.
		 */
		private void answer(IoSession s, MXitRequest r) throws Exception {
			int seq = r.getSequence();
			if (r instanceof MXitLoginRequest) {
				s.write(new MXitLoginResponse(74, seq, 1234, r.getMsisdn(), TIME, "127.0.0.1", 74, 1, 0L, TIME - 2, "m123",
						TIME - 1, "sip.example"));
			} else if (r instanceof MXitRegisterRequest) {
				s.write(new MXitRegisterResponse(74, seq, 1234, r.getMsisdn(), TIME, "127.0.0.1", 74, 1, 0L, TIME - 2, "m123",
						false, TIME - 1, "sip.example"));
			} else if (r instanceof MXitSendMsgRequest) {
				MXitSendMsgRequest m = (MXitSendMsgRequest) r;
				s.write(new MXitSendMsgResponse(74, seq));
				// After the acknowledgement, the text is echoed back as an incoming message from
				// the recipient, so the client sees two packets in this order. For example,
				// sending "hi" yields a send reply and then "re: hi".
				s.write(new MXitGetMsgResponse(74, 0, m.getMsMsisdn(), TIME, 1, "id1", 0, "re: " + m.getMsMsg(), null));
			} else if (r instanceof MXitSendGenericRequest) {
				GenericItem in = ((MXitSendGenericRequest) r).getItem();
				JSONObject req = new JSONObject(new String(in.getData(), "UTF-8"));
				// The reply copies the three ids and answers with a packet type one higher than
				// the request's. A request of type 18 with Text "x" gets type 19, EventId "ev-x"
				// and Result 0.
				JSONObject reply = new JSONObject().put("PacketType", in.getDataPacketType() + 1)
						.put("MessageId", req.getString("MessageId")).put("UserId", req.getString("UserId"))
						.put("GroupId", req.getString("GroupId")).put("EventId", "ev-" + req.getString("Text"))
						.put("Response", new JSONObject().put("Result", 0));
				// The acknowledgement goes out first, and the reply follows as a separate push in
				// the same subsystem.
				s.write(new MXitSendGenericResponse(seq, 0, null));
				MXitGetGenericResponse push = new MXitGetGenericResponse(74, 0);
				push.getItem().setSubSystem(in.getSubSystem());
				// The sum is an int, so it is narrowed back to the short the item stores.
				push.getItem().setDataPacketType((short) (in.getDataPacketType() + 1));
				push.getItem().setData(reply.toString().getBytes("UTF-8"));
				s.write(push);
			} else if (r instanceof MXitGetMMRequest) {
				// The chunk is assumed to be a direct file send; any other chunk type fails with a
				// ClassCastException. The offer repeats the file's size, name, MIME type and
				// description.
				SendFileDirectRequest f = (SendFileDirectRequest) ((MXitGetMMRequest) r).getChunk();
				s.write(new MXitGetMMResponse(74, 0, new OfferFileResponse(77L, r.getMsisdn(), f.getSize(), f.getName(),
						f.getMimeType(), f.getDescription(), TIME, 2L)));
			} else if (r instanceof MXitLogoutRequest) {
				s.write(new MXitLogoutResponse(74, seq));
			}
		}

		void stop() {
			endpoint.stop();
		}

		@Override
		public void sessionOpened(ClientEndpoint e, IoSession s) {
		}

		@Override
		public void sessionClosed(ClientEndpoint e, IoSession s) {
		}

		@Override
		public void sessionIdle(ClientEndpoint e, IoSession s, IdleStatus status) {
		}

		@Override
		public void exceptionCaught(ClientEndpoint e, IoSession s, Throwable t) {
		}

		@Override
		public void packetSent(ClientEndpoint e, IoSession s, ClientPacket p) {
		}

		@Override
		public void packetSendFailed(ClientEndpoint e, IoSession s, ClientPacket p) {
		}
	}

	/**
	 * Handler for the client side. Only sessionCreated and messageReceived do anything.
	 */
	static final class Client implements IoHandler {
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		final AsyncIoConnector connector = new AsyncIoConnector(1);
		final IoSession session;

		Client(int port) throws Exception {
			connector.setConnectTimeout(10);
			ConnectFuture f = connector.connect(new InetSocketAddress("127.0.0.1", port), this);
			// The assertion fails unless the connect completes within the wait and succeeds. The
			// session is read only after that.
			assertTrue("not connected", f.join(5000) && f.isConnected());
			session = f.getSession();
		}

		@Override
		public void sessionCreated(IoSession s) {
			// Each new session gets its own encoder and decoder instances.
			s.setEncoder(new ClientPacketEncoder());
			s.setDecoder(new ClientResponseDecoder());
		}

		@Override
		public void messageReceived(IoSession s, Object message) {
			// The queue holds whatever the decoder produced, so next is used to check the type and
			// cast.
			received.add(message);
		}

		void close() {
			connector.close();
		}

		@Override
		public void sessionOpened(IoSession s) {
		}

		@Override
		public void sessionClosed(IoSession s) {
		}

		@Override
		public void sessionIdle(IoSession s, IdleStatus status) {
		}

		@Override
		public void exceptionCaught(IoSession s, Throwable cause) {
		}

		@Override
		public void messageSent(IoSession s, Object message) {
		}
	}
}
