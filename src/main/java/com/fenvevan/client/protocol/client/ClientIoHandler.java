/*
 * Bridges network session events to Client objects. sessionCreated tunes the socket and installs
 * the shared encoder and decoder and the idle times. messageReceived finds the Client stored under
 * MXIT_CLIENT_SESSION and hands it the decoded packet. sessionClosed clears that attribute and
 * disconnects the client, and exceptionCaught reports errors other than IOException and closes the
 * session.
 */
package com.fenvevan.client.protocol.client;

import com.fenvevan.client.protocol.client.socket.ClientResponseDecoder;
import com.fenvevan.client.protocol.common.ClientPacketEncoder;
import com.fenvevan.client.protocol.nio.ClientEncoder;
import com.fenvevan.client.protocol.nio.IdleStatus;
import com.fenvevan.client.protocol.nio.IoHandler;
import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.packet.ClientPacket;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

public class ClientIoHandler implements IoHandler {
	private static final Logger log = Logger.getLogger(ClientIoHandler.class);

	/**
	 * Shared by every session this handler sets up, so any state they hold is shared too.
	 */
	static final ClientEncoder ENCODER = new ClientPacketEncoder();
	static final ClientResponseDecoder DECODER = new ClientResponseDecoder();

	private ClientManager clientManager;

	public ClientIoHandler(ClientManager clientManager) {
		this.clientManager = clientManager;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		// IOExceptions are treated as ordinary connection loss: they are neither logged nor
		// forwarded, but the session is still closed.
		if (!IOException.class.isInstance(cause)) {
			log.error(cause, cause);
		}
		Client client = (Client) session.getAttribute(MXIT_CLIENT_SESSION);
		if (client != null && !IOException.class.isInstance(cause)) {
			clientManager.notifyExceptionCaught(client, cause);
		}
		session.close();
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		// Relies on Client having stored itself under this attribute before writing its first
		// request.
		Client client = (Client) session.getAttribute(MXIT_CLIENT_SESSION);
		ClientPacket packet = (ClientPacket) message;
		client.handleMessage(packet);
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("messageSent: " + message);
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("sessionClosed: " + session);
		}
		// removeAttribute both fetches and clears the client, so a second close event on this
		// session finds null and does not disconnect again.
		Client client = (Client) session.removeAttribute(MXIT_CLIENT_SESSION);
		if (client != null) {
			try {
				client.disconnect();
			} catch (Throwable e) {
				log.error(e, e);
			}
		}
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("sessionCreated: " + session);
		}
		if (log.isDebugEnabled()) {
			log.debug("sessionCreated: [" + session.getRemoteAddress() + "]");
		}

		Socket socket = session.getChannel().socket();
		socket.setKeepAlive(true);
		socket.setReuseAddress(true);
		socket.setTcpNoDelay(true);

		// Optimize by connection direction
		if (session.getConnectDir() == IoSession.ConnectDir.OUTGOING) {
			socket.setSendBufferSize(32768); // 32K
			socket.setReceiveBufferSize(16384); // 16K
		} else {
			socket.setSendBufferSize(16384); // 16K
			socket.setReceiveBufferSize(32768); // 32K
		}

		// Add the encoder and decoder
		session.setEncoder(ENCODER);
		session.setDecoder(DECODER);

		// Add idle timeouts
		session.setIdleTime(IdleStatus.WRITER_IDLE, 300);
		session.setIdleTime(IdleStatus.READER_IDLE, 300);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("sessionIdle: " + session);
		}
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("sessionOpened: " + session);
		}
	}

	protected static final String MXIT_CLIENT_SESSION = "MXIT_CLIENT_SESSION";
}
