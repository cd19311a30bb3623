/*
 * Drives the user content provider through the application's ContentResolver with inserts, batched
 * updates, queries with Query projections, and deletes. setUpAccountWithContact writes a profile
 * and an account, then in one batch marks the account current and gives its profile an address,
 * and finally adds a roster entry. It also stores the profile id in a field that insertMessage
 * later uses as the receiver, so it has to run before any message is inserted. The tests then
 * check duplicate handling, joined reads, an asynchronous rename, cascading deletes, recents
 * ordering with a limit, and deletes by id qualified by a selection.
 */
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
        // Polls up to 100 times, 20 ms apart, about two seconds in all. It returns the last name
        // read even if that never matched, so the caller's assertEquals shows what was there.
        String name = null;
        for (int i = 0; i < 100 && !expected.equals(name); i++) {
            Thread.sleep(20);
            Cursor c = query(UserContract.Contacts.CONTENT_URI, Query.Contacts.getProjection());
            name = c.moveToFirst() ? Query.Contacts.NAME.getString(c) : null;
            c.close();
        }
        return name;
    }

    /**
     * Set by setUpAccountWithContact; insertMessage puts it in rx_profile_id, so messages read
     * back with that profile's address as the receiver.
     */
    private long profileId;

    /** Registration, login and one roster entry, as the app writes them; gives the account id. */
    private long setUpAccountWithContact(String contact) throws Exception {
        ContentValues profile = new ContentValues();
        profile.put("presence", 0);
        profile.put("country", "ZA");
        Uri profileUri = resolver.insert(UserContract.Profiles.CONTENT_URI, profile);
        // Segment 1 of the returned uri is the new row id, as in profiles/12.
        profileId = Long.parseLong(profileUri.getPathSegments().get(1));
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
        // Pointing current_account at the new account is what later makes Accounts report
        // IS_CURRENT as 1.
        batch.add(ContentProviderOperation.newUpdate(UserContract.CurrentAccount.CONTENT_URI)
                .withValue("account_id", accountId).build());
        // Login: the account's own profile takes the address the server gives.
        batch.add(ContentProviderOperation.newUpdate(UserContract.Profiles.CONTENT_URI).withValue("address", "me")
                .withSelection("_id=?", new String[]{String.valueOf(profileId)}).build());
        // Both updates go through applyBatch, so unlike a lone update their results can be read at
        // once without waiting.
        resolver.applyBatch("com.fenvevan.android.user", batch);
        addContact(accountId, contact);
        return accountId;
    }

    /** A roster entry: profile and contact are written as upserts. */
    private void addContact(long accountId, String address) throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.add(ContentProviderOperation.newUpdate(UserContract.Profiles.buildProfileUri(address))
                .withValue("presence", 1).withValue("contact_type", 0)
                .withValue("default_display_name", address).build());
        batch.add(ContentProviderOperation.newUpdate(UserContract.Contacts.uriByAddress(address, accountId))
                .withValue("name", address.toUpperCase()).withValue("deleted", false).withValue("hidden", false)
                .build());
        resolver.applyBatch("com.fenvevan.android.user", batch);
    }

    /**
     * Builds a row under the sender's contact uri: tx_profile_id gets the sender's address,
     * rx_profile_id gets the account's profile id, and each call takes a fresh timestamp.
     */
    private Uri insertMessage(long accountId, String from, String deliveryId, String text) {
        ContentValues message = new ContentValues();
        message.put("timestamp", System.currentTimeMillis());
        message.put("delivery_id", deliveryId);
        message.put("state", 3);
        message.put("subsystem", 10000);
        message.put("packet_type", 1);
        message.put("payload", text);
        message.put("tx_profile_id", from);
        message.put("rx_profile_id", profileId);
        message.put("is_sent", false);
        message.put("is_viewed", false);
        return resolver.insert(UserContract.Messages.buildMessagesForContactUri(from, accountId), message);
    }

    @Test
    public void accountsContactsAndMessagesGoThroughTheProvider() throws Exception {
        long accountId = setUpAccountWithContact("bob");
        Uri messageUri = insertMessage(accountId, "bob", "d1", "hello");
        // A stored message comes back with a positive row id in segment 1.
        assertTrue(Long.parseLong(messageUri.getPathSegments().get(1)) > 0);
        // The same delivery id again is a duplicate.
        assertEquals("-1", insertMessage(accountId, "bob", "d1", "hello").getLastPathSegment());

        Cursor c = query(UserContract.Accounts.CONTENT_URI, Query.Accounts.getProjection());
        assertTrue(c.moveToFirst());
        assertEquals("27820000001", Query.Accounts.MXIT_ID.getString(c));
        // This is 1 because the setup batch made this account the current one.
        assertEquals(1, Query.Accounts.IS_CURRENT.getInt(c));
        c.close();

        c = query(UserContract.Contacts.CONTENT_URI, Query.Contacts.getProjection());
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("bob", Query.Contacts.ADDRESS.getString(c));
        assertEquals("BOB", Query.Contacts.NAME.getString(c));
        assertEquals(1, Query.Contacts.PRESENCE.getInt(c));
        c.close();

        c = query(UserContract.Messages.buildMessagesForContactUri("bob"), Query.Messages.getProjection());
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("hello", Query.Messages.PAYLOAD.getString(c));
        assertEquals("bob", Query.Messages.TX_ADDRESS.getString(c));
        // RX_ADDRESS is "me" because rx_profile_id pointed at the account's profile, whose address
        // the login batch set.
        assertEquals("me", Query.Messages.RX_ADDRESS.getString(c));
        c.close();

        ContentValues rename = new ContentValues();
        rename.put("name", "Bobby");
        // This is a single update outside a batch, so the new name is polled for rather than read
        // at once.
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

    @Test
    public void recentsListOneRowPerContactNewestFirstUpToTheLimit() throws Exception {
        long accountId = setUpAccountWithContact("bob");
        addContact(accountId, "carol");
        addContact(accountId, "dave");
        insertMessage(accountId, "bob", "b1", "one");
        insertMessage(accountId, "bob", "b2", "two");
        // Sleeps 5 ms so that carol's message gets a strictly later timestamp than bob's two,
        // which makes carol the newest contact.
        Thread.sleep(5);
        insertMessage(accountId, "carol", "c1", "three");

        // dave has no messages, so is not in recents; bob's two messages make one row.
        Cursor c = query(UserContract.Contacts.buildLimitUri(10), Query.Recents.getProjection());
        assertEquals(2, c.getCount());
        c.close();
        // With a limit of 1, only the contact with the newest message remains, which is carol
        // given the timestamp order above.
        c = query(UserContract.Contacts.buildLimitUri(1), Query.Recents.getProjection());
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("carol", Query.Recents.ADDRESS.getString(c));
        c.close();
    }

    @Test
    public void aMessageRowIsDeletedByIdAndTheCallersSelection() throws Exception {
        long accountId = setUpAccountWithContact("bob");
        // buildIdUri addresses the message by its row id alone, taken from the uri the insert
        // returned.
        Uri message = UserContract.Messages.buildIdUri(
                Long.parseLong(insertMessage(accountId, "bob", "d1", "file").getPathSegments().get(1)));
        // As a cleared file transfer deletes its row.
        assertEquals(0, resolver.delete(message, "delivery_id=?", new String[]{"other"}));
        // The row goes only when both the id and the caller's delivery_id selection match; the
        // previous call with "other" removed nothing.
        assertEquals(1, resolver.delete(message, "delivery_id=?", new String[]{"d1"}));
        Cursor c = query(UserContract.Messages.buildMessagesForContactUri("bob"), Query.Messages.getProjection());
        assertEquals(0, c.getCount());
        c.close();
    }
}
