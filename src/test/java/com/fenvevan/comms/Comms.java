package com.fenvevan.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.fenvevan.client.protocol.client.Client;
import com.fenvevan.client.protocol.client.ClientConfig;
import com.fenvevan.client.protocol.client.ClientListener;
import com.fenvevan.client.protocol.client.ClientManager;
import com.fenvevan.client.protocol.packet.MXitSetExtProfileRequest;
import com.fenvevan.client.protocol.packet.RosterItem;
import com.fenvevan.client.protocol.util.Encryption;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.ui.AppHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.http.HttpStandIns;
import standin.socket.SocketStandIn;

/**
 * Messaging-job fixture: the messaging stand-in on a free loopback port, an account stored through
 * the provider as activation leaves it (pointing at that port), MxitService bound through the app's
 * TransportConnection, and other users as the project's own ClientManager clients.
 */
public final class Comms {

    static final String KEY = "0123456789abcdef";

    final SocketStandIn server = new SocketStandIn();
    final ClientManager others = new ClientManager();
    final TransportConnection connection = new TransportConnection();
    ServiceController<MxitService> service;
    long accountId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the server on a free port, and the other users' client manager. */
    public Comms serve() throws Exception {
        // Every client here has the one client key, so the server compares passwords in clear and a
        // user can log in again (the client encrypts its password anew at each login).
        server.setClientKeys(code -> KEY);
        server.start(0);
        others.start();
        return this;
    }

    /** Stores the account of the given login id as current, pointing at the server, and binds the service. */
    void start(String mxitId) throws Exception {
        ContentResolver resolver = app().getContentResolver();
        ContentValues profile = new ContentValues();
        profile.put("presence", 0);
        profile.put("country", "ZA");
        profile.put("display_name", mxitId);
        long profileId = Long.parseLong(
                resolver.insert(UserContract.Profiles.CONTENT_URI, profile).getPathSegments().get(1));
        ContentValues account = new ContentValues();
        account.put("mxit_id", mxitId);
        account.put("password", Encryption.encrypt(KEY, "secret"));
        account.put("client_key", KEY);
        account.put("distribution_code", "DC1");
        account.put("socket_connections", server.getAddress() + ";");
        account.put("profile_id", profileId);
        accountId = Long.parseLong(
                resolver.insert(UserContract.Accounts.CONTENT_URI, account).getPathSegments().get(1));
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.add(ContentProviderOperation.newUpdate(UserContract.CurrentAccount.CONTENT_URI)
                .withValue("account_id", accountId).build());
        resolver.applyBatch("com.fenvevan.android.user", batch);

        service = AppHost.bindService();
        connection.bind(app());
        shadowOf(Looper.getMainLooper()).idle();
    }

    ClientTransport transport() {
        return (ClientTransport) connection.getTransport();
    }

    /** Starts the app with the given login id and waits until the login reply is stored (J1, J3). */
    public void login(String id) throws Exception {
        start(id);
        await("session online", () -> "ONLINE".equals(
                value(UserContract.CurrentAccount.CONTENT_USER_URI, "session_state", null)));
        // The stand-in gives a user met at first login its login id as address.
        await("address from the login reply", () -> id.equals(
                value(UserContract.CurrentAccount.CONTENT_USER_URI, "address", null)));
    }

    /** Another user, logged in with the project's stand-alone client. */
    public Client user(String id) throws Exception {
        ClientConfig config = new ClientConfig();
        config.setMsisdn(id);
        config.setPassword("pw-" + id);
        config.setClientId(KEY);
        config.setDistributionCode("DC1");
        config.setProtocolVersion(74);
        config.setServerAddress("127.0.0.1");
        config.setServerPort(server.getPort());
        Client client = others.createClient(config);
        client.setListener(new Inbox());
        assertTrue(client.login().join(5000));
        assertEquals(Client.SessionState.Online, client.getSessionState());
        return client;
    }

    /**
     * The HTTP stand-ins on this port (0 for a free one, 8099 for the activation address the app is
     * built with), answering the server's HTTP gateway (200035); the caller stops them.
     */
    public HttpStandIns http(int port) throws Exception {
        HttpStandIns http = HttpStandIns.start(port, server.getAddress());
        server.setGateway(http::gateway);
        return http;
    }

    /**
     * Another user who invites the app's user, and whom the app accepts (J7); the other user's own app
     * first sets these profile attributes, if any: name, value, name, value...
     */
    public Client friend(String id, String... profile) throws Exception {
        Client other = user(id);
        if (profile.length > 0) {
            MXitSetExtProfileRequest set = new MXitSetExtProfileRequest(74, id);
            for (int i = 0; i < profile.length; i += 2) {
                set.addAttribute(profile[i], MXitSetExtProfileRequest.ATTR_ASCII_TYPE, profile[i + 1]);
            }
            other.getTxChannel().write(set);
        }
        other.addContact(transport().getAccount().getMxitId(), "", "", 0, "hi, add me");
        Uri contact = UserContract.Contacts.uriByAddress(id, accountId);
        await("invite from " + id, () -> "65".equals(value(contact, "sub_type", null)));
        assertTrue(transport().allowSubscription(id, id).join(5000));
        await("friends with " + id, () -> "66".equals(value(contact, "sub_type", null)));
        return other;
    }

    static String nextMessage(Client client) throws InterruptedException {
        String message = ((Inbox) client.getListener()).messages.poll(5, TimeUnit.SECONDS);
        assertNotNull("no message reached " + client.getConfig().getMsisdn(), message);
        return message;
    }

    /** The stored account's row id. */
    public long accountId() {
        return accountId;
    }

    /** The next message another user's client receives, "sender: text" (for tests of other packages). */
    public static String received(Client client) throws InterruptedException {
        return nextMessage(client);
    }

    public void stop() {
        connection.unbind(app());
        if (service != null) {
            service.destroy();
        }
        others.stop();
        server.stop();
    }

    /** The column's value in the first row the query finds, or null (also for tests of other packages). */
    public static String value(Uri uri, String column, String selection, String... args) {
        Cursor cursor = app().getContentResolver().query(uri, new String[] {column}, selection, args, null);
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** What another user's client receives: "sender: text". */
    static final class Inbox implements ClientListener {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

        @Override
        public void messageReceived(Client client, RosterItem buddy, String message, int type, long flags,
                String msgId, long dateTime) {
            messages.add(buddy.getMsisdn() + ": " + message);
        }

        @Override
        public void statusChanged(Client client, Client.SessionState state) {
        }

        @Override
        public void connectFailed(Client client) {
        }

        @Override
        public void loginFailed(Client client, int errorCode, String errorMsg) {
        }

        @Override
        public void unexpectedConnectionClose(Client client) {
        }

        @Override
        public void presenceChanged(Client client, RosterItem buddy) {
        }

        @Override
        public void rosterReceived(Client client) {
        }

        @Override
        public void exceptionCaught(Client client, Throwable cause) {
        }
    }

    /** Runs the main looper until the condition holds; the comms layer works on its own threads. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
