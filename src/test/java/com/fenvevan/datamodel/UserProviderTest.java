package com.fenvevan.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Job 2: the content provider, reached through a ContentResolver the way the app writes and reads
 * accounts, contacts and messages.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Cursor query(Uri uri, String[] projection) {
        return resolver.query(uri, projection, null, null, null);
    }

    /** Provider updates outside a batch run on its own thread; waits for one to show. */
    private String awaitContactName(String expected) throws InterruptedException {
        String name = null;
        for (int i = 0; i < 100 && !expected.equals(name); i++) {
            Thread.sleep(20);
            Cursor c = query(UserContract.Contacts.CONTENT_URI, Query.Contacts.getProjection());
            name = c.moveToFirst() ? Query.Contacts.NAME.getString(c) : null;
            c.close();
        }
        return name;
    }

    @Test
    public void accountsContactsAndMessagesGoThroughTheProvider() throws Exception {
        // Registration: a profile, then the account that points at it, then it becomes current.
        ContentValues profile = new ContentValues();
        profile.put("presence", 0);
        profile.put("country", "ZA");
        Uri profileUri = resolver.insert(UserContract.Profiles.CONTENT_URI, profile);
        long profileId = Long.parseLong(profileUri.getPathSegments().get(1));
        ContentValues account = new ContentValues();
        account.put("mxit_id", "27820000001");
        account.put("password", "secret");
        account.put("distribution_code", "DC");
        account.put("client_key", "KEY");
        account.put("socket_connections", "127.0.0.1:9119;");
        account.put("profile_id", profileId);
        long accountId = Long.parseLong(
                resolver.insert(UserContract.Accounts.CONTENT_URI, account).getPathSegments().get(1));

        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.add(ContentProviderOperation.newUpdate(UserContract.CurrentAccount.CONTENT_URI)
                .withValue("account_id", accountId).build());
        // Login: the account's own profile takes the address the server gives.
        batch.add(ContentProviderOperation.newUpdate(UserContract.Profiles.CONTENT_URI).withValue("address", "me")
                .withSelection("_id=?", new String[]{String.valueOf(profileId)}).build());
        // A roster entry: profile and contact are written as upserts.
        batch.add(ContentProviderOperation.newUpdate(UserContract.Profiles.buildProfileUri("bob"))
                .withValue("presence", 1).withValue("contact_type", 0)
                .withValue("default_display_name", "Bob").build());
        batch.add(ContentProviderOperation.newUpdate(UserContract.Contacts.uriByAddress("bob", accountId))
                .withValue("name", "Bob").withValue("deleted", false).withValue("hidden", false).build());
        resolver.applyBatch("com.fenvevan.android.user", batch);

        ContentValues message = new ContentValues();
        message.put("timestamp", 1000L);
        message.put("delivery_id", "d1");
        message.put("state", 3);
        message.put("subsystem", 10000);
        message.put("packet_type", 1);
        message.put("payload", "hello");
        message.put("tx_profile_id", "bob");
        message.put("rx_profile_id", profileId);
        message.put("is_sent", false);
        message.put("is_viewed", false);
        Uri messageUri = resolver.insert(UserContract.Messages.buildMessagesForContactUri("bob", accountId), message);
        assertTrue(Long.parseLong(messageUri.getPathSegments().get(1)) > 0);
        // The same delivery id again is a duplicate.
        assertEquals("-1", resolver.insert(UserContract.Messages.buildMessagesForContactUri("bob", accountId),
                message).getLastPathSegment());

        Cursor c = query(UserContract.Accounts.CONTENT_URI, Query.Accounts.getProjection());
        assertTrue(c.moveToFirst());
        assertEquals("27820000001", Query.Accounts.MXIT_ID.getString(c));
        assertEquals(1, Query.Accounts.IS_CURRENT.getInt(c));
        c.close();

        c = query(UserContract.Contacts.CONTENT_URI, Query.Contacts.getProjection());
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("bob", Query.Contacts.ADDRESS.getString(c));
        assertEquals("Bob", Query.Contacts.NAME.getString(c));
        assertEquals(1, Query.Contacts.PRESENCE.getInt(c));
        c.close();

        c = query(UserContract.Messages.buildMessagesForContactUri("bob"), Query.Messages.getProjection());
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("hello", Query.Messages.PAYLOAD.getString(c));
        assertEquals("bob", Query.Messages.TX_ADDRESS.getString(c));
        assertEquals("me", Query.Messages.RX_ADDRESS.getString(c));
        c.close();

        ContentValues rename = new ContentValues();
        rename.put("name", "Bobby");
        resolver.update(UserContract.Contacts.uriByAddress("bob", accountId), rename, null, null);
        assertEquals("Bobby", awaitContactName("Bobby"));

        // Deleting the contact takes its messages with it; deleting the account empties the list.
        assertEquals(1, resolver.delete(UserContract.Contacts.uriByAddress("bob", accountId), null, null));
        c = query(UserContract.Messages.buildMessagesForContactUri("bob"), Query.Messages.getProjection());
        assertEquals(0, c.getCount());
        c.close();
        assertEquals(1, resolver.delete(UserContract.Accounts.buildAccountUri(accountId), null, null));
        c = query(UserContract.Accounts.CONTENT_URI, Query.Accounts.getProjection());
        assertEquals(0, c.getCount());
        c.close();
    }
}
