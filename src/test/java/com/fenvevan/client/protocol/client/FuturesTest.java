/*
 * Checks that a DefaultClientFuture can be joined repeatedly, with a zero timeout and from its own
 * listener once success() has run. It also checks two client manager behaviours: the expiry a
 * connect attempt gets, and a login that has no connector to use.
 */
package com.fenvevan.client.protocol.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.protocol.common.DefaultClientFuture;
import com.fenvevan.client.protocol.nio.ConnectFuture;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * Futures and the stand-alone client's manager: joins, the connect timeout and a failed connect.
 */
public class FuturesTest {

	@Test(timeout = 10000)
	public void readyFutureCanBeJoinedAgain() {
		// success() runs before any join, then come two plain and two timed joins, so completion
		// must not be used up by the first wait.
		DefaultClientFuture f = new DefaultClientFuture();
		f.success();
		f.join();
		f.join();
		assertTrue(f.join(500));
		assertTrue(f.join(500));
	}

	@Test(timeout = 10000)
	public void finishedFutureJoinsWithZeroTimeout() {
		DefaultClientFuture f = new DefaultClientFuture();
		f.success();
		assertTrue(f.join(0));
	}

	@Test(timeout = 10000)
	public void listenerMayJoinItsOwnFuture() {
		final DefaultClientFuture f = new DefaultClientFuture();
		final boolean[] joined = new boolean[1];
		f.addListener(new ClientFutureListener() {
			@Override
			public void operationComplete(ClientFuture future) {
				// This runs inside success(), so both joins must return without waiting on
				// themselves; the array carries the result out of the anonymous class.
				future.join();
				joined[0] = future.join(1000);
			}

			@Override
			public void exceptionCaught(ClientFuture future, Throwable cause) {
			}
		});
		f.success();
		assertTrue(joined[0]);
	}

	@Test(timeout = 20000)
	public void managerConnectGivesUpAfterTenSeconds() throws Exception {
		ClientManager manager = new ClientManager();
		manager.start();
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try {
			long before = System.currentTimeMillis();
			ConnectFuture f = manager.getConnector().connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()),
					manager.getIoHandler());
			// Expiry minus the clock read just before connect must land in 10000 to 10999 ms;
			// 10004 passes and 11000 fails.
			long timeout = f.getExpiryTime() - before;
			assertTrue("timeout " + timeout, timeout >= 10000 && timeout < 11000);
		} finally {
			server.close();
			manager.stop();
		}
	}

	@Test(timeout = 10000)
	public void loginThatCannotConnectReturnsToOffline() {
		ClientConfig config = new ClientConfig();
		config.setProtocolVersion(74);
		config.setServerAddress("127.0.0.1");
		config.setServerPort(9);
		Client client = new ClientManager().createClient(config); // never started: no connector

		ClientFuture f = client.login();
		// Without a connector, the login future must still complete within a second rather than
		// stay pending.
		assertTrue(f.join(1000));
		assertEquals(Client.SessionState.Offline, client.getSessionState());
		assertTrue(client.register().join(1000));
	}
}
