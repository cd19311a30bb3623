package com.fenvevan.comms;

import static com.fenvevan.comms.Comms.await;
import static com.fenvevan.comms.Comms.value;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.fenvevan.client.protocol.client.Client;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The messaging jobs through the app's own comms layer (MxitService bound through
 * TransportConnection, ClientConnection, ClientTransport, the provider) against the messaging
 * stand-in on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

    private final Comms comms = new Comms();

    @Before
    public void setUp() throws Exception {
        comms.start("alice");
    }

    @After
    public void tearDown() {
        comms.stop();
    }

    /** J1, J3, J20: the bound service connects and logs in; the reply and the configuration are stored. */
    @Test
    public void logsInAndStoresTheReply() throws Exception {
        comms.awaitLogin("alice");
        await("configuration", () -> "Join me on the messaging app".equals(
                Preferences.getSmsInviteMessage(Comms.app())));
        assertEquals(comms.server.getAddress(), comms.transport().getAccount().getServerAddress());
    }

    /** J7: an invite from another user shows up as a pending contact with its message; accepting makes them friends. */
    @Test
    public void inviteShowsUpAndIsAccepted() throws Exception {
        comms.awaitLogin("alice");
        comms.friend("bob");
        assertEquals("hi, add me", value(UserContract.Messages.buildMessagesForContactUri("bob", comms.accountId),
                "payload", "packet_type=3"));
    }

    /** J5: a text sent by the app reaches the other user; the other user's reply is stored by the app. */
    @Test
    public void textMessagesGoBothWays() throws Exception {
        comms.awaitLogin("alice");
        Client bob = comms.friend("bob");
        Uri chat = UserContract.Messages.buildMessagesForContactUri("bob", comms.accountId);

        comms.transport().sendMessage("bob", "hello bob");
        assertEquals("alice: hello bob", Comms.nextMessage(bob));
        await("sent message confirmed", () -> "2".equals(value(chat, "state", "payload=?", "hello bob")));

        bob.sendMessage("alice", "hi alice", 1, 0);
        await("received message stored", () -> "0".equals(value(chat, "is_sent", "payload=?", "hi alice")));
    }
}
