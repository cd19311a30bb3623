package com.fenvevan.comms;

import static com.fenvevan.comms.Comms.await;
import static com.fenvevan.comms.Comms.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.fenvevan.client.protocol.client.Client;
import com.fenvevan.client.socket.packet.groupchat.CreateGroup;
import com.fenvevan.client.socket.packet.groupchat.CreateGroupResponse;
import com.fenvevan.comms.future.GenericFuture;
import com.fenvevan.client.http.packet.activation.DeviceEmbeddingRequest;
import com.fenvevan.client.http.packet.activation.DeviceEmbeddingResponse;
import com.fenvevan.comms.http.HttpConnection;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.preferences.Preferences;
import com.fenvevan.util.PhoneUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.http.HttpStandIns;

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
        comms.serve();
    }

    @After
    public void tearDown() {
        comms.stop();
    }

    /** J1, J3, J20: the bound service connects and logs in; the reply and the configuration are stored. */
    @Test
    public void logsInAndStoresTheReply() throws Exception {
        comms.login("alice");
        await("configuration", () -> "Join me on the messaging app".equals(
                Preferences.getSmsInviteMessage(Comms.app())));
        assertEquals(comms.server.getAddress(), comms.transport().getAccount().getServerAddress());
    }

    /** J3: a login the server refuses leaves the session offline with the reason stored. */
    @Test
    public void refusedLoginIsStored() throws Exception {
        comms.user("carol");
        comms.start("carol");
        await("refused login", () -> "AUTH_FAILED".equals(
                value(UserContract.CurrentAccount.CONTENT_USER_URI, "offline_err_state", null)));
        assertEquals("OFFLINE", value(UserContract.CurrentAccount.CONTENT_USER_URI, "session_state", null));
    }

    /** J7: an invite from another user shows up as a pending contact with its message; accepting makes them friends. */
    @Test
    public void inviteShowsUpAndIsAccepted() throws Exception {
        comms.login("alice");
        comms.friend("bob");
        assertEquals("hi, add me", value(UserContract.Messages.buildMessagesForContactUri("bob", comms.accountId),
                "payload", "packet_type=3"));
    }

    /** J5: a text sent by the app reaches the other user; the other user's reply is stored by the app. */
    @Test
    public void textMessagesGoBothWays() throws Exception {
        comms.login("alice");
        Client bob = comms.friend("bob");
        Uri chat = UserContract.Messages.buildMessagesForContactUri("bob", comms.accountId);

        comms.transport().sendMessage("bob", "hello bob");
        assertEquals("alice: hello bob", Comms.nextMessage(bob));
        await("sent message confirmed", () -> "2".equals(value(chat, "state", "payload=?", "hello bob")));

        bob.sendMessage("alice", "hi alice", 1, 0);
        await("received message stored", () -> "0".equals(value(chat, "is_sent", "payload=?", "hi alice")));
    }

    /** J14: a group is created with the other user in it, and a text to the group is confirmed by the server. */
    @Test
    public void groupChatIsCreatedAndTexted() throws Exception {
        comms.login("alice");
        comms.friend("bob");
        GenericFuture<CreateGroup, CreateGroupResponse, Integer> created = comms.transport().createGroup("Team", "plans");
        assertTrue(created.join(5000) && created.isSucceeded());
        String group = created.getResponse().getGroupId();
        GenericFuture added = comms.transport().addGroupMembers(group, new ArrayList<String>(Arrays.asList("bob")));
        assertTrue(added.join(5000) && added.isSucceeded());
        Uri contact = UserContract.Contacts.uriByAddress(group, comms.accountId);
        await("group in the roster", () -> "66".equals(value(contact, "sub_type", null)));

        comms.transport().sendGroupTextMessage(group, "hi team");
        await("group text confirmed", () -> "3".equals(value(
                UserContract.Messages.buildMessagesForContactUri(group, comms.accountId), "state", "payload=?", "hi team")));
    }

    /** J22, J23: the device embedding request goes through the HTTP queue; the service stores the id it gets. */
    @Test
    public void embeddingIdIsFetchedOverHttp() throws Exception {
        comms.start("alice");
        HttpStandIns http = comms.http(0);
        try {
            HttpConnection.getInstance().addRequest(new DeviceEmbeddingRequest(http.baseUrl(),
                    PhoneUtils.getUniqueDeviceId(Comms.app()), 0), new DeviceEmbeddingResponse(), comms.service.get(), false);
            await("embedding id", () -> "1001".equals(Preferences.getEmbedid(Comms.app())));
        } finally {
            http.stop();
        }
    }
}
