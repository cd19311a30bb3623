package com.fenvevan.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job 1: the local store. onCreate hides its errors, so the schema itself is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {

    /**
     * Each entry is an array of statements; the fresh-install test checks and counts only those
     * the NAMED pattern matches.
     */
    private static final String[][] CREATES = {
            UserContract.Profiles.CREATE, UserContract.Accounts.CREATE, UserContract.CurrentAccount.CREATE,
            UserContract.Contacts.CREATE, UserContract.Messages.CREATE, UserContract.Groups.CREATE,
            UserContract.Emoticons.CREATE, UserContract.ChatCards.CREATE, UserContract.Timeline.CREATE,
            UserContract.PhoneBook.CREATE, UserContract.MakeFriendsInfo.CREATE, UserContract.VoipAccountInfo.CREATE,
    };

    /**
     * Captures the object name after CREATE TABLE or CREATE INDEX IF NOT EXISTS; a statement in
     * any other form is neither checked nor counted.
     */
    private static final Pattern NAMED = Pattern.compile("CREATE (?:TABLE|INDEX IF NOT EXISTS) (\\w+)");

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Collects column 0 of every row into a set, so duplicate names collapse and row order is
     * lost.
     */
    private static Set<String> query(SQLiteDatabase db, String sql) {
        Set<String> names = new HashSet<String>();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        c.close();
        return names;
    }

    @Test
    public void freshInstallCreatesEveryTableAndIndex() {
        // The first getWritableDatabase on an empty store runs onCreate.
        SQLiteDatabase db = new UserDatabase(context).getWritableDatabase();
        Set<String> schema = query(db, "SELECT name FROM sqlite_master");
        int expected = 0;
        for (String[] statements : CREATES) {
            for (String sql : statements) {
                Matcher m = NAMED.matcher(sql);
                if (m.find()) {
                    expected++;
                    assertTrue(m.group(1) + " missing", schema.contains(m.group(1)));
                }
            }
        }
        // The count must be exactly 12 + 24 = 36, so a statement that drops out of the pattern
        // cannot silently skip its check.
        assertEquals(12 + 24, expected);
        assertEquals(41, db.getVersion());
        assertTrue(query(db, "SELECT \"table\" FROM pragma_foreign_key_list('messages')").contains("contacts"));
        // The one row current_account always holds.
        assertEquals(1, query(db, "SELECT _id FROM current_account").size());
    }

    @Test
    public void upgradeFromVersion27KeepsUsedDataAndBringsTheSchemaUpToDate() {
        UserDatabase helper = new UserDatabase(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues profile = new ContentValues();
        profile.put("address", "alice");
        long aliceId = db.insert("profiles", null, profile);
        ContentValues account = new ContentValues();
        account.put("profile_id", aliceId);
        db.insert("accounts", null, account);
        // Reuses the ContentValues with a new address, which gives a second profile that no
        // account points to.
        profile.put("address", "ghost");
        db.insert("profiles", null, profile);
        // What version 27 lacked, and the index it had that 28 drops by name.
        db.execSQL("DROP TABLE make_friends_info");
        db.execSQL("DROP TABLE voip_account_info");
        db.execSQL("DROP INDEX messages_is_viewed_is_sent_idx");
        db.execSQL("DROP INDEX contacts_keep_in_recents_idx");
        db.execSQL("DROP INDEX contacts_sub_type_idx");
        db.execSQL("CREATE INDEX contacts_deleted_idx ON contacts (deleted)");
        for (String column : new String[]{"viewed", "invite_msg_added", "muted"}) {
            db.execSQL("ALTER TABLE contacts DROP COLUMN " + column);
        }
        db.execSQL("ALTER TABLE profiles DROP COLUMN voip_did");
        db.execSQL("ALTER TABLE profiles DROP COLUMN voip_enabled");
        db.execSQL("ALTER TABLE accounts DROP COLUMN voip_url");
        // Closing the helper after setting version 27 makes the next open see 27 and run the
        // upgrade path up to 41.
        db.setVersion(27);
        helper.close();

        db = new UserDatabase(context).getWritableDatabase();
        assertEquals(41, db.getVersion());
        Set<String> schema = query(db, "SELECT name FROM sqlite_master");
        assertTrue(schema.containsAll(Arrays.asList("make_friends_info", "voip_account_info",
                "messages_is_viewed_is_sent_idx", "contacts_keep_in_recents_idx", "contacts_sub_type_idx")));
        assertFalse(schema.contains("contacts_deleted_idx"));
        assertTrue(columns(db, "contacts").containsAll(Arrays.asList("viewed", "invite_msg_added", "muted")));
        assertTrue(columns(db, "profiles").containsAll(Arrays.asList("voip_did", "voip_enabled")));
        assertTrue(columns(db, "accounts").contains("voip_url"));
        assertTrue(columns(db, "voip_account_info").contains("expiry_timestamp"));
        // The account's profile stays; the profile nothing uses is cleaned away.
        assertEquals(Collections.singleton("alice"), query(db, "SELECT address FROM profiles"));
    }
}
