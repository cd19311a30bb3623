/*
 * Drives a real ClientManager and Client through one session against a Loopback.Server on a local
 * port: login, one message, logout, disconnect. Each step's join(5000) must return true before the
 * test reads what the server decoded with Loopback.next, so the server-side checks follow the
 * client's own completion. The finally block stops the manager and the server even when an
 * assertion fails.
 */
package com.fenvevan.client;

import static com.fenvevan.client.Loopback.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvevan.client.protocol.client.Client;
import com.fenvevan.client.protocol.client.ClientConfig;
import com.fenvevan.client.protocol.client.ClientManager;
import com.fenvevan.client.protocol.packet.MXitLoginRequest;
import com.fenvevan.client.protocol.packet.MXitLogoutRequest;
import com.fenvevan.client.protocol.packet.MXitSendMsgRequest;
import com.fenvevan.client.protocol.util.Encryption;

import org.junit.Test;

/**
 * Job 5: the stand-alone client logs in to a server endpoint, sends a message and logs out.
 */
public class ClientManagerTest {

	@Test(timeout = 30000)
	public void clientLogsInSendsAndLogsOut() throws Exception {
		Loopback.Server server = new Loopback.Server();
		ClientManager manager = new ClientManager();
		manager.start();
		try {
			ClientConfig config = new ClientConfig();
			config.setMsisdn("27820000000");
			config.setPassword("pw");
			config.setClientId("CID");
			config.setProtocolVersion(74);
			config.setServerAddress("127.0.0.1");
			// The client is pointed at the port the Loopback server reports, not a fixed one.
			config.setServerPort(server.port);
			Client client = manager.createClient(config);

			assertTrue(client.login().join(5000));
			assertEquals(Client.SessionState.Online, client.getSessionState());
			MXitLoginRequest login = next(server.received, MXitLoginRequest.class);
			// The password travels encrypted under the client id, so decrypting with "CID" must
			// recover the configured "pw".
			assertEquals("pw", Encryption.decrypt("CID", login.getMsPassword()));

			assertTrue(client.sendMessage("m456", "hello", 1, 0).join(5000));
			MXitSendMsgRequest msg = next(server.received, MXitSendMsgRequest.class);
			assertEquals("m456", msg.getMsMsisdn());
			assertEquals("hello", msg.getMsMsg());

			assertTrue(client.logout().join(5000));
			// The logout request names the account by the configured msisdn.
			assertEquals("27820000000", next(server.received, MXitLogoutRequest.class).getMsisdn());
			client.disconnect();
			assertEquals(Client.SessionState.Offline, client.getSessionState());
		} finally {
			manager.stop();
			server.stop();
		}
	}
}
