/*
 * Exposes the app's user data (accounts, profiles, contacts, messages, groups, timeline,
 * emoticons, phone book and more) through a URI-addressed provider over one SQLite file. A
 * UriMatcher turns each URI into an integer code, and every query, insert, update and delete
 * switches on that code to choose a table or join and to add filters taken from path segments.
 * Writes go through one writable connection and reads through a separate read-only one, with
 * write-ahead logging enabled so the two can run together. Single-row writes notify observers
 * immediately. Inside applyBatch they skip notifying, and the batch notifies once per code after
 * its transaction ends.
 */
package com.fenvevan.datamodel;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.fenvevan.compat.SQLiteDatabaseCompat;
import com.fenvevan.datamodel.UserDatabase.Tables;
import com.fenvevan.ui.EmoticonManager;
import com.fenvevan.util.ArrayUtils;
import com.fenvevan.util.DbUtils;
import com.fenvevan.util.LogUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provider whose operations all depend on onCreate having opened both connections, compiled the
 * three lookup statements and registered the URI patterns.
 */
public class UserProvider extends ContentProvider {

	/**
	 * When true, each query, insert, update, delete and batch logs a start line and an elapsed
	 * time in milliseconds.
	 */
	private static final boolean DEBUG = LogUtils.isDebug();
	/**
	 * When set together with DEBUG, the start log also carries the SQL text built from the table,
	 * selection and arguments.
	 */
	private static final boolean DEBUG_DB_QUERIES = LogUtils.isDebug();
	private static final boolean DEBUG_NOTIFY = LogUtils.isDebug() ? false : false;
	private static final boolean DEBUG_EXPLAIN_QUERY_PLAN = LogUtils.isDebug() ? false : false;
	private static final boolean DEBUG_SERIALIZE = LogUtils.isDebug() ? false : false;

	private static final boolean ADD_DUMMY_DATA = false;

	/**
	 * The root is built with NO_MATCH, so match() returns -1 for any URI not registered in
	 * initUriMatcher, and every switch then falls to its default branch.
	 */
	private UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * A single thread runs the deferred updates queued by update(), so they execute one at a time
	 * in the order they were submitted.
	 */
	private ExecutorService updater = Executors.newSingleThreadExecutor();

	/**
	 * Connection used for every write, for the compiled lookup statements and for transactions. It
	 * is also what readDb points to if the read-only open fails.
	 */
	private SQLiteDatabase writeDb;
	/**
	 * Connection used only by doQuery. It is opened separately so reads do not wait on the write
	 * connection while it is inside a transaction.
	 */
	private SQLiteDatabase readDb;

	private UserDatabase mWriteOpenHelper;
	/**
	 * Compiled once and shared. Every use binds and queries inside a synchronized block on the
	 * statement itself, so two threads cannot interleave their bindings.
	 */
	private SQLiteStatement mGetProfileId;
	/**
	 * Looks up a contact _id from an account id (parameter 1) and an address (parameter 2).
	 * Guarded the same way as mGetProfileId.
	 */
	private SQLiteStatement mGetContactId;
	/**
	 * Counts stored messages with a given delivery id that either have a different subsystem or
	 * carry the same payload. isDuplicateMessage relies on it.
	 */
	private SQLiteStatement mGetCountFromDeliveryId;

	/**
	 * Runs once on the main thread. The order matters: the write connection must exist before the
	 * statements are compiled against it and before resetDbState runs.
	 */
	@Override
	public boolean onCreate() {
		// Opening the writable database first lets the helper create or upgrade the schema before
		// the read-only connection opens the same file.
		mWriteOpenHelper = new UserDatabase(getContext());
		writeDb = mWriteOpenHelper.getWritableDatabase();

		// Write-ahead logging is what allows readDb to see committed data while writeDb holds a
		// transaction. Without it the provider still works, but reads and writes block each other.
		if (!SQLiteDatabaseCompat.enableWriteAheadLogging(writeDb)) {
			LogUtils.w("Unable to enable write ahead logging for db: mxit.db");
		}

		// Opens the same file by path in read-only mode. If the file cannot be opened this way,
		// all reads share the write connection instead.
		try {
			readDb = SQLiteDatabase.openDatabase(
					getContext().getDatabasePath("mxit.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
			LogUtils.e("Could not open db read-only falling back to using write connection");
			readDb = writeDb;
		}

		// Patterns must be registered before any query or write arrives, since every operation
		// starts with mMatcher.match.
		initUriMatcher();

		mGetProfileId = writeDb.compileStatement("SELECT _id FROM profiles WHERE address=?");

		mGetContactId = writeDb.compileStatement(UserContract.Contacts.SELECT_ID_FROM_ADDR);

		mGetCountFromDeliveryId = writeDb.compileStatement(
				"SELECT COUNT(_id) FROM messages WHERE delivery_id=? AND (subsystem<>10000 OR payload=?)");

		// Runs before the provider serves any request, so no client can observe stale presence or
		// mood values or contacts still marked deleted.
		resetDbState(writeDb);

		// load emoticons off the calling thread
		new Thread(new Runnable() {

			@Override
			public void run() {
				EmoticonManager.INSTANCE.ensureLoaded(getContext());
			}
		}).start();

		return true;
	}

	/**
	 * Resets presence and mood of all profiles and removes contacts marked as deleted.
	 */
	private void resetDbState(SQLiteDatabase db) {
		try {
			db.beginTransaction();
			// Presence and mood are zeroed for every profile, so nothing carried over from the
			// last run shows as online.
			db.execSQL("UPDATE profiles SET presence=0, mood=0");
			db.execSQL("DELETE FROM contacts WHERE " + UserContract.Contacts.SELECTION_DELETED);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtils.e("applyBatch", e);
		} finally {
			// If either statement threw, setTransactionSuccessful was skipped and endTransaction
			// rolls back both, leaving the data as it was.
			db.endTransaction();
		}
	}

	/**
	 * With DEBUG_SERIALIZE the query holds the provider's monitor, the same lock that
	 * non-transactional writes take, so only one such call runs at a time.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
	                    String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		if (DEBUG_SERIALIZE) {
			synchronized (this) {
				cursor = doQuery(uri, projection, selection, selectionArgs, sortOrder);
			}
		} else {
			cursor = doQuery(uri, projection, selection, selectionArgs, sortOrder);
		}
		return cursor;
	}

	/**
	 * Builds the table or join, filter, grouping, sort and limit from the URI code, then runs one
	 * query on readDb. Any exception, including the one thrown for an unknown URI, is logged and
	 * turned into a null return.
	 */
	private Cursor doQuery(Uri uri, String[] projection, String selection,
	                       String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		try {
			String table;
			String groupBy = null;
			String limit = null;
			long before = 0;
			// Path segments are counted from zero after the authority. For
			// messages/contacts/abc/accounts/7 the segments are [messages, contacts, abc,
			// accounts, 7].
			int uriId = mMatcher.match(uri);
			switch (uriId) {
				case ACCOUNTS:
					table = Tables.ACCOUNTS_JOIN_PROFILES;
					break;
				case ACCOUNTS_ID:
					table = Tables.ACCOUNTS_JOIN_PROFILES;
					selection = appendSelection(selection, "address=?");
					// Extra arguments are appended after the caller's own, matching the order of
					// placeholders, because appendSelection puts the new clause after the caller's
					// selection.
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getAddress(uri));
					break;
				case ACCOUNTS_ID_MESSAGES:
					table = Tables.MESSAGES_JOIN_CONTACTS_ACCOUNTS_PROFILES;
					selection = appendSelection(selection, UserContract.Accounts.qualify("_id") + "=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getId(uri));
					break;
				case CURRENT_ACCOUNT:
					table = "current_account";
					break;
				case CURRENT_USER:
					table = Tables.CURRENT_ACCOUNT_JOIN_ACCOUNTS_PROFILES;
					break;
				case MESSAGES:
					table = Tables.MESSAGES_JOIN_CONTACTS_ACCOUNTS_PROFILES;
					// Any caller sort is kept first and the standard message order is appended
					// after it. A LIMIT in the caller's sort is moved to the end.
					sortOrder = appendSort(sortOrder, UserContract.Messages.SORT);
					break;
				case MESSAGES_ID:
					table = "messages";
					selection = appendSelection(selection, "_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, uri.getPathSegments().get(1));
					break;
				case MESSAGES_CONTACTS_ADDR:
					table = Tables.MESSAGES_JOIN_FOR_CHAT_SCREEN;

					selection = appendSelection(selection, UserContract.Contacts.Profile.qualify("address")
							+ "=?");
					// Segment 2 is the address in messages/contacts/<address>.
					selectionArgs = ArrayUtils.addAll(selectionArgs, uri.getPathSegments().get(2));
					sortOrder = appendSort(sortOrder, UserContract.Messages.SORT);
					break;
				case MESSAGES_CONTACTS_ADDR_ACCOUNTS_ID:
					table = Tables.MESSAGES_JOIN_CONTACTS_ACCOUNTS_PROFILES;
					// Segment 4 is the numeric account and segment 2 the address in
					// messages/contacts/<address>/accounts/<id>.
					String m_accountId = uri.getPathSegments().get(4);
					String m_address = uri.getPathSegments().get(2);

					selection = appendSelection(selection, "account_id = ?");
					selection = appendSelection(selection, "address = ?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, m_accountId, m_address);
					break;
				case CONTACTS:
					table = Tables.CONTACTS_JOIN_CURRENT_ACCOUNT_PROFILES;
					selection = appendSelection(selection, UserContract.Contacts.SELECTION_VISIBLE);
					break;
				case RECENTS:
					table = Tables.RECENTS_JOIN_PROFILES_MESSAGES;
					selection = appendSelection(selection, UserContract.Contacts.SELECTION_NOT_DELETED);
					selection = appendSelection(selection, "keep_in_recents=1");
					// Recents are grouped and sorted by fixed rules. Any sortOrder supplied by the
					// caller is discarded in this branch.
					groupBy = UserContract.Contacts.RECENTS_GROUP_BY;
					sortOrder = UserContract.Contacts.RECENTS_SORT;
					// The limit comes from the URI through BaseTable rather than from sortOrder.
					limit = BaseTable.getLimit(uri);
					break;
				case UNREAD:
					table = Tables.CONTACTS_JOIN_CURRENT_ACCOUNT_MESSAGES_PROFILES;
					selection = appendSelection(selection, UserContract.Contacts.SELECTION_NOT_DELETED);
					selection = appendSelection(selection, UserContract.Messages.SELECTION_UNREAD);
					groupBy = UserContract.Contacts.RECENTS_GROUP_BY;
					sortOrder = UserContract.Contacts.RECENTS_SORT;
					break;
				case CONTACTS_ADDR:
					table = Tables.CONTACTS_JOIN_CURRENT_ACCOUNT_PROFILES;
					selection = appendSelection(selection, UserContract.Contacts.SELECTION_VISIBLE + " AND address=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getAddress(uri));
					break;
				case CONTACTS_ACCOUNTS_ID:
					table = Tables.CONTACTS_JOIN_PROFILES;
					selection = appendSelection(selection, "account_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, uri.getPathSegments().get(2));
					break;
				case CONTACTS_ADDR_ACCOUNTS_ID:
					table = "contacts";
					String address = BaseTable.getAddress(uri);
					String accountId = uri.getPathSegments().get(3);
					// A read through this URI can write: if no profile row has the address yet,
					// getOrInsertProfileAddr inserts one on writeDb before the contact lookup
					// runs.
					String profileId = Long.toString(getOrInsertProfileAddr(writeDb, address));
					selection = appendSelection(selection, "account_id=? AND profile_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, accountId, profileId);
					break;
				case LAST_ACTIVITY_ACCOUNTS_ID:
					table = Tables.CONTACTS_JOIN_LAST_ACTIVITY;
					selection = appendSelection(selection, UserContract.Accounts.qualify("_id") + "=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, uri.getPathSegments().get(2));
					groupBy = UserContract.Contacts.qualify("_id");
					break;
				case PROFILES:
					table = "profiles";
					break;
				case PROFILES_ACCOUNT:
					table = Tables.PROFILES_JOIN_ACCOUNTS_CONTACTS_GROUPS;
					selection = appendSelection(selection, UserContract.Accounts.qualify("_id") + "=?" + " AND "
							+ UserContract.Contacts.qualify("deleted") + "=0");
					selectionArgs = ArrayUtils.addAll(selectionArgs, uri.getPathSegments().get(2));
					break;
				case PROFILES_ADDR:
					table = "profiles";
					selection = appendSelection(selection, "address=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getAddress(uri));
					break;
				case GROUPS:
					table = Tables.GROUPS_JOIN_PROFILES;
					break;
				case GROUPS_MEMBERS:
					table = Tables.GROUPS_JOIN_PROFILES;
					selection = appendSelection(selection, "contact_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getAddress(uri));
					break;
				case TIMELINE:
					table = Tables.TIMELINE_JOIN_CONTACTS_PROFILES;
					sortOrder = UserContract.Timeline.TIMELINE_SORT;
					break;
				case TIMELINE_ADDR_ACC:
					table = Tables.TIMELINE_JOIN_CONTACTS_PROFILES;
					selection = appendSelection(selection, "address=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getAddress(uri));
					break;
				case EMOTICONS:
					table = "emoticons";
					break;
				case EMOTICON_CATEGORY:
					table = "emoticons";
					selection = appendSelection(selection, "category=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, uri.getPathSegments().get(2));
					break;
				case EMOTICONS_ID:
					table = "emoticons";
					selection = appendSelection(selection, "_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getId(uri));
					break;
				case PHONE_BOOK:
					table = "phone_book";
					break;
				case PHONE_BOOK_ID:
					table = "phone_book";
					selection = appendSelection(selection, "_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getId(uri));
					break;
				case MAKE_FRIENDS_PROFILES:
					table = Tables.MAKE_FRIENDS_PROFILES_JOIN_CURRENT_ACCOUNT;
					break;
				case VOIP_ACCOUNTS:
					table = Tables.VOIP_ACCOUNT_INFO_JOIN_CURRENT_ACCOUNT;
					break;
				case CHAT_CARDS:
					table = "chat_cards";
					break;
				default:
					// This throw is caught by the catch below, so an unknown URI makes query
					// return null rather than raising an exception to the caller.
					throw new UnsupportedOperationException("Unknown uriId=" + uriId + " for uri=" + uri);
			}

			if (DEBUG) {
				if (DEBUG_EXPLAIN_QUERY_PLAN) {
					DbUtils.explain(readDb, table, projection, selection, selectionArgs, groupBy, null, sortOrder,
							limit);
				}
				before = System.currentTimeMillis();
				LogUtils.d("QUERY STARTED: uri=" + uri
						+ ((DEBUG_DB_QUERIES)
						? " query=" + DbUtils.buildQueryString(table, projection, selection, selectionArgs, groupBy,
						null, sortOrder, limit)
						: ""));
			}

			// The having argument is always null. groupBy and limit are set only by the RECENTS,
			// UNREAD and LAST_ACTIVITY branches.
			cursor = readDb
					.query(table, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
			// Registering the request URI lets observers of that URI receive the notifyChange
			// calls made by notify() after writes.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);

			if (DEBUG) {
				long after = System.currentTimeMillis();
				LogUtils.d("QUERY COMPLETED time=" + (after - before) + " uri=" + uri);
			}
		} catch (Exception e) {
			LogUtils.e("Exception", e);
			return null;
		}
		return cursor;
	}

	/**
	 * Maps each code to a MIME type. Registered codes with no case here, such as PROFILES,
	 * CURRENT_ACCOUNT or PHONE_BOOK, reach the default and throw.
	 */
	@Override
	public String getType(Uri uri) {
		switch (mMatcher.match(uri)) {
			case ACCOUNTS:
				return UserContract.Accounts.CONTENT_TYPE;
			case ACCOUNTS_ID:
				return UserContract.Accounts.CONTENT_ITEM_TYPE;
			case CURRENT_USER:
				return UserContract.CurrentAccount.CONTENT_ITEM_TYPE;
			case MESSAGES:
			case MESSAGES_CONTACTS_ADDR_ACCOUNTS_ID:
				return "vnd.android.cursor.dir/vnd.mxit.message";
			case MESSAGES_ID:
				return "vnd.android.cursor.item/vnd.mxit.message";
			case CONTACTS:
			case RECENTS:
			case UNREAD:
				return UserContract.Contacts.CONTENT_TYPE;
			case CONTACTS_ADDR:
			case LAST_ACTIVITY_ACCOUNTS_ID:
				return UserContract.Contacts.CONTENT_ITEM_TYPE;
			case GROUPS:
				return "vnd.android.cursor.dir/vnd.mxit.groups";
			case GROUPS_MEMBERS:
				return "vnd.android.cursor.item/vnd.mxit.groups";
			case TIMELINE:
			case TIMELINE_ADDR_ACC:
				return UserContract.Timeline.CONTENT_ITEM_TYPE;
			case EMOTICON_CATEGORY:
			case EMOTICONS:
				return "vnd.android.cursor.dir/vnd.mxit.emoticons";
			case EMOTICONS_ID:
				return "vnd.android.cursor.item/vnd.mxit.emoticons";
			case MAKE_FRIENDS_PROFILES:
				return "vnd.android.cursor.dir/vnd.mxit.make_friends_info";
			case VOIP_ACCOUNTS:
				return "vnd.android.cursor.dir/vnd.mxit.voip_account_info";
			case CHAT_CARDS:
				return "vnd.android.cursor.dir/vnd.mxit.chat_cards";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * When the column holds an address string, replaces it with the matching profile _id, creating
	 * the profile if it does not exist. Numeric values and absent columns are left as they are.
	 */
	private void normaliseProfileId(SQLiteDatabase db, ContentValues values, String column) {
		Object newProfileAddrObj = values.get(column);
		if (newProfileAddrObj != null && !(newProfileAddrObj instanceof Number)
				&& newProfileAddrObj instanceof String) {
			values.put(column, getOrInsertProfileAddr(db, (String) newProfileAddrObj));
		}
	}

	/**
	 * Replaces a string contact value with the contact _id found for that account and address. The
	 * string stays in place if the account column is missing or no contact matches.
	 */
	private void normaliseContactId(SQLiteDatabase db, ContentValues values, String column, String accountIdColumn) {
		Object contactIdObj = values.get(column);
		if (contactIdObj != null && !(contactIdObj instanceof Number)
				&& contactIdObj instanceof String) {
			// The account id is read as a Long, so the column is expected to have been put as a
			// long value.
			Long accountIdLong = (Long) values.get(accountIdColumn);

			if (accountIdLong != null) {
				try {
					long accountId = accountIdLong;
					// getContactId throws SQLiteDoneException when no row matches. The catch below
					// swallows it and the values stay unchanged.
					values.put(column, getContactId(accountId, (String) contactIdObj));
				} catch (SQLiteDoneException e) {
					// contact not found
				}
			}
		}
	}

	/**
	 * Whether a transaction is open is read before dispatch. Inside applyBatch it is true, so
	 * doInsert skips both the lock and its own notification.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri insertUri;
		boolean inTransaction = writeDb.inTransaction();
		if (DEBUG_SERIALIZE && !inTransaction) {
			synchronized (this) {
				insertUri = doInsert(inTransaction, uri, values);
			}
		} else {
			insertUri = doInsert(inTransaction, uri, values);
		}
		return insertUri;
	}

	/**
	 * Chooses the table from the URI code, adjusts the values for that table, inserts the row, and
	 * returns the URI with the new row id appended. Any exception, including an unknown URI, is
	 * logged and returns null.
	 */
	public Uri doInsert(boolean inTransaction, Uri uri, ContentValues values) {
		// -1 means no row id yet. It triggers the generic insertOrThrow below, and it is also the
		// id reported when a message is skipped.
		long id = -1;
		try {
			long before = 0;
			if (DEBUG && !inTransaction) {
				before = System.currentTimeMillis();
			}
			Uri insertUri = uri;

			int uriId = mMatcher.match(uri);
			String table;
			switch (uriId) {
				case ACCOUNTS:
					table = "accounts";
					normaliseAccountContent(values);
					break;
				case CURRENT_ACCOUNT:
					table = "current_account";
					break;
				case PROFILES:
					table = "profiles";
					normaliseProfileContent(values);
					break;
				case MESSAGES_CONTACTS_ADDR_ACCOUNTS_ID:
					String deliveryId = values.getAsString("delivery_id");
					String payload = values.getAsString("payload");
					// A message whose delivery id is already stored is not inserted. The caller
					// gets the request URI with -1 appended and no notification is sent.
					if (deliveryId != null && isDuplicateMessage(deliveryId, payload)) {
						id = -1;
						return BaseTable.buildInsertedUri(insertUri, id);
					}
					table = "messages";
					// Returned message URIs are built on the general messages URI, not on the
					// per-contact request URI.
					insertUri = UserContract.Messages.CONTENT_URI;
					// Resolves the contact from the address and account in the URI. If there is no
					// such contact, nothing is written and the messages URI is returned with -1
					// appended.
					long canonId = getContactIdFromUri(uri);
					if (canonId == -1) {
						return BaseTable.buildInsertedUri(insertUri, id);
					}
					values.put("contact_id", canonId);
					// Before the message is stored, its contact is marked to stay in recents and
					// gets the current time as last interaction, whatever the outcome of the
					// insert.
					updateKeepInRecents(writeDb, String.valueOf(canonId));
					// Both sender and receiver may be given as addresses. They become profile ids,
					// creating profiles when needed.
					normaliseProfileId(writeDb, values, "tx_profile_id");
					normaliseProfileId(writeDb, values, "rx_profile_id");
					break;
				case GROUPS:
					table = "groups";
					normaliseProfileId(writeDb, values, "profile_id");
					break;
				case GROUPS_MEMBERS:
					table = "groups";
					String contactId = BaseTable.getAddress(uri);
					values.put("contact_id", contactId);
					break;
				case GROUPS_ADDR_CONTACTS_ID:
					table = "groups";
					// For groups/<address>/contacts/<id>, segment 1 is the member address and
					// segment 3 the numeric contact id.
					String addr = uri.getPathSegments().get(1);
					long profileId = getOrInsertProfileAddr(writeDb, addr);
					long cId = Long.parseLong(uri.getPathSegments().get(3));
					if (values == null) {
						values = new ContentValues();
					}
					values.put("contact_id", cId);
					values.put("profile_id", profileId);

					// Inserting with REPLACE means an existing row that conflicts on a unique
					// constraint is replaced rather than rejected. Setting id here skips the
					// generic insert below.
					id = writeDb.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
					break;
				case EMOTICONS:
					table = "emoticons";
					break;
				case TIMELINE:
					table = "timeline";
					break;
				case PHONE_BOOK:
					table = "phone_book";
					break;
				case MAKE_FRIENDS_PROFILES:
					table = "make_friends_info";
					break;
				case VOIP_ACCOUNTS:
					table = "voip_account_info";
					break;
				case CHAT_CARDS:
					table = "chat_cards";
					break;
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
			}

			if (DEBUG && !inTransaction) {
				LogUtils.d("INSERT STARTED: uri=" + uri
						+ ((DEBUG_DB_QUERIES)
						? " insert=" + DbUtils.buildInsertString(table, values)
						: ""));
			}

			if (id == -1) {
				id = writeDb.insertOrThrow(table, null, values);
			}

			// Example: an accounts insert that gets row id 12 returns the accounts URI with 12
			// appended, as built by BaseTable.
			Uri newUri = BaseTable.buildInsertedUri(insertUri, id);

			// Inside a batch, notifications are collected and sent by applyBatch after the
			// transaction ends.
			if (!inTransaction) {
				if (DEBUG) {
					long after = System.currentTimeMillis();
					LogUtils.d("INSERT COMPLETED time=" + (after - before) + " uri=" + uri + " insertUri=" + newUri);
				}
				notify(uriId, uri);
			}
			return newUri;
		} catch (Exception e) {
			LogUtils.e("Unable to insert", e);
			return null;
		}
	}

	/**
	 * Joins with AND. For example, "deleted=0" plus "address=?" gives "deleted=0 AND address=?". A
	 * null or empty original returns the new clause alone.
	 */
	private String appendSelection(String originalSelection, String selection) {
		return appendSection(originalSelection, "AND", selection);
	}

	/**
	 * Keeps any LIMIT clause at the end. For "date DESC LIMIT 20" plus "x", the search is
	 * case-insensitive, the split gives "date DESC " and "LIMIT 20", and the result is "date DESC
	 * , x LIMIT 20".
	 */
	private String appendSort(String originalSort, String sort) {
		String limit = null;
		if (originalSort != null) {
			int limitPos = originalSort.toLowerCase().indexOf("limit");

			if (limitPos >= 0) {
				limit = originalSort.substring(limitPos);
				originalSort = originalSort.substring(0, limitPos);
			}
		}

		return appendSection(originalSort, ",", sort) + (limit != null ? " " + limit : "");
	}

	/**
	 * Shared joiner for selections and sorts: the original, a space, the separator, a space, then
	 * the new part.
	 */
	private String appendSection(String originalSelection, String separator,
	                             String selection) {
		if (!TextUtils.isEmpty(originalSelection)) {
			return originalSelection + " " + separator + " " + selection;
		}
		return selection;
	}

	/**
	 * Same locking rule as insert: DEBUG_SERIALIZE takes the monitor only outside a transaction.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int numRows;
		boolean inTransaction = writeDb.inTransaction();
		if (DEBUG_SERIALIZE && !inTransaction) {
			synchronized (this) {
				numRows = doDelete(inTransaction, uri, selection, selectionArgs);
			}
		} else {
			numRows = doDelete(inTransaction, uri, selection, selectionArgs);
		}
		return numRows;
	}

	/**
	 * Builds the table and filter from the URI, deletes dependent rows first for accounts and
	 * contacts, then deletes the target rows. Any exception, including an unknown URI, is logged
	 * and 0 is returned.
	 */
	private int doDelete(boolean inTransaction, Uri uri, String selection,
	                     String[] selectionArgs) {
		String table;
		long before = 0;
		if (DEBUG && !inTransaction) {
			before = System.currentTimeMillis();
			LogUtils.d("DELETE STARTED: uri=" + uri);
		}
		int uriId = mMatcher.match(uri);
		try {
			switch (uriId) {
				case ACCOUNTS:
					table = "accounts";
					break;
				case ACCOUNTS_ID:
					table = "accounts";
					selection = appendSelection(selection, "_id=?");
					// The value appended for the _id filter is taken from the URI through
					// BaseTable.getAddress.
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getAddress(uri));

					// The dependent rows have to go first: the cascade finds the account rows with
					// the same filter, and they would no longer exist after the main delete.
					deleteContactsForAccount(selection, selectionArgs);

					break;
				case CURRENT_ACCOUNT:
					table = "current_account";
					break;
				case MESSAGES:
					table = "messages";
					break;
				case MESSAGES_ID:
					table = "messages";
					selection = appendSelection(selection, "_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, uri.getPathSegments().get(1));
					break;
				case MESSAGES_CONTACTS_ADDR_ACCOUNTS_ID:
					table = "messages";
					// If the contact is not found, contactId is -1, so the filter only matches
					// messages whose contact_id is -1.
					long contactId = getContactIdFromUri(uri);
					selection = appendSelection(selection, "contact_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, String.valueOf(contactId));
					break;
				case CONTACTS:
					table = "contacts";
					// The caller's selection is applied to the contacts table to find which
					// contacts' messages to remove.
					deleteMessagesForContact(selection, selectionArgs);
					break;
				case CONTACTS_ADDR:
					table = "contacts";

					selection = appendSelection(selection, "address=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getAddress(uri));

					deleteMessagesForContact(selection, selectionArgs);

					break;
				case CONTACTS_ACCOUNTS_ID:
					table = "contacts";

					selection = appendSelection(selection, "account_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, uri.getPathSegments().get(2));

					deleteMessagesForContact(selection, selectionArgs);
					break;
				case CONTACTS_ADDR_ACCOUNTS_ID:
					table = "contacts";
					String address = BaseTable.getAddress(uri);
					String accountId = uri.getPathSegments().get(3);
					String profileId = Long.toString(getOrInsertProfileAddr(writeDb, address));

					selection = appendSelection(selection, "account_id=? AND profile_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, accountId, profileId);

					deleteMessagesForContact(selection, selectionArgs);
					break;
				case GROUPS:
					table = "groups";
					break;
				case GROUPS_MEMBERS:
					table = "groups";
					selection = appendSelection(selection, "contact_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getAddress(uri));
					break;
				case GROUPS_ADDR_CONTACTS_ID:
					table = "groups";
					// If no profile has this address, getProfileId throws SQLiteDoneException,
					// which the catch turns into 0 rows deleted.
					long profileId2 = getProfileId(uri.getPathSegments().get(1));
					selection = appendSelection(selection, "profile_id=? AND contact_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, Long.toString(profileId2), uri
							.getPathSegments().get(3));
					break;
				case EMOTICONS:
					table = "emoticons";
					break;
				case EMOTICONS_ID:
					table = "emoticons";
					selection = appendSelection(selection, "_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getId(uri));
					break;
				case CHAT_CARDS:
					table = "chat_cards";
					break;
				case TIMELINE:
					table = "timeline";
					break;
				case PHONE_BOOK:
					table = "phone_book";
					break;
				case PHONE_BOOK_ID:
					table = "phone_book";
					selection = appendSelection(selection, "_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getId(uri));
					break;
				case MAKE_FRIENDS_PROFILES:
					table = "make_friends_info";
					break;
				case MAKE_FRIENDS_PROFILES_ID:
					table = "make_friends_info";
					selection = appendSelection(selection, "account_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getId(uri));
					break;
				case VOIP_ACCOUNTS_ID:
					table = "voip_account_info";
					selection = appendSelection(selection, "account_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getId(uri));
					break;
				default:
					throw new UnsupportedOperationException("Unknown uri: " + uri);
			}

			if (DEBUG && !inTransaction) {
				before = System.currentTimeMillis();
				LogUtils.d("DELETE AFTER CASCADE: uri=" + uri
						+ ((DEBUG_DB_QUERIES)
						? " query=" + DbUtils.buildDeleteString(table, selection, selectionArgs)
						: ""));
			}

			// Runs on writeDb whether or not a transaction is open. Inside a batch it becomes part
			// of that batch's transaction.
			int rows = writeDb.delete(table, selection, selectionArgs);

			if (!inTransaction) {
				if (DEBUG) {
					long after = System.currentTimeMillis();
					LogUtils.d("DELETE COMPLETED numRows=" + rows + " time=" + (after - before) + " uri=" + uri);
				}
				notify(uriId, uri);
			}

			return rows;
		} catch (Exception e) {
			LogUtils.e("Unable to delete", e);
			return 0;
		}
	}

	/**
	 * For each account matching the filter, deletes the messages of its contacts and then the
	 * contacts themselves. The accounts table is queried with the filter that doDelete built for
	 * it.
	 */
	private void deleteContactsForAccount(String selection, String[] selectionArgs) {
		String[] contactsColumns = new String[]{"_id"};
		Cursor c = writeDb.query("accounts", contactsColumns, selection, selectionArgs, null, null, null, null);
		try {
			if (c.moveToFirst()) {
				do {
					String accountId = c.getString(0);
					String accountSelection = "account_id=?";
					String[] accountSelectionArgs = new String[]{accountId};

					// Messages are removed before their contacts so that the contact lookup inside
					// deleteMessagesForContact still finds the rows.
					deleteMessagesForContact(accountSelection, accountSelectionArgs);

					writeDb.delete("contacts", accountSelection, accountSelectionArgs);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Runs the selection against contacts and deletes every message whose contact_id is one of the
	 * _id values found. Contacts themselves are left for the caller to delete.
	 */
	private void deleteMessagesForContact(String selection, String[] selectionArgs) {
		String[] contactsColumns = new String[]{"_id"};
		Cursor c = writeDb.query("contacts", contactsColumns, selection, selectionArgs, null, null, null, null);
		try {
			if (c.moveToFirst()) {
				do {
					String contactId = c.getString(0);
					String contactSelection = "contact_id=?";
					String[] contactSelectionArgs = new String[]{contactId};
					writeDb.delete("messages", contactSelection, contactSelectionArgs);
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Uses profile_id as the join column.
	 */
	private final String selectFrom(String table) {
		return selectFrom(table, "profile_id");
	}

	/**
	 * Yields "SELECT profiles._id FROM t JOIN profiles ON t.col=profiles._id ". The trailing space
	 * lets callers append further JOIN clauses directly.
	 */
	private final String selectFrom(String table, String profileIdColumn) {
		return "SELECT profiles._id FROM " + table + " JOIN profiles ON "
				+ table + "." + profileIdColumn + "=profiles._id ";
	}

	/**
	 * Deletes every profile not referenced from any of these: group rows whose contact has an
	 * account, timeline rows, contacts with an account, accounts, and messages (as sender or
	 * receiver) whose contact has an account. Errors are logged and swallowed.
	 */
	private void deleteUnusedProfiles(SQLiteDatabase db) {
		String CONTACTS_JOIN_ACCOUNTS = "JOIN accounts ON " + UserContract.Contacts.qualify("account_id")
				+ "=" + UserContract.Accounts.qualify("_id") + " ";
		String MESSAGES_JOIN_CONTACTS = "JOIN contacts ON " + UserContract.Messages.qualify("contact_id") + "="
				+ UserContract.Contacts.qualify("_id") + " ";
		try {
			// The UNION sits inside a derived table, and NOT IN compares each profile _id against
			// that combined set.
			db.execSQL("DELETE FROM profiles WHERE _id NOT IN ( " + "SELECT * FROM ("
					+ selectFrom("groups") + "JOIN contacts ON "
					+ UserContract.Groups.qualify("contact_id") + "=" + UserContract.Contacts.qualify("_id") + " "
					+ CONTACTS_JOIN_ACCOUNTS
					+ " UNION " + selectFrom("timeline") + "LEFT JOIN contacts ON "
					+ UserContract.Timeline.qualify("profile_id") + "=" + UserContract.Contacts.qualify("profile_id")
					+ " " + CONTACTS_JOIN_ACCOUNTS + " UNION " + selectFrom("contacts") + CONTACTS_JOIN_ACCOUNTS
					+ " UNION " + selectFrom("accounts") + " UNION " + selectFrom("messages", "rx_profile_id")
					+ MESSAGES_JOIN_CONTACTS + CONTACTS_JOIN_ACCOUNTS + " UNION "
					+ selectFrom("messages", "tx_profile_id")
					+ MESSAGES_JOIN_CONTACTS + CONTACTS_JOIN_ACCOUNTS + "))");
		} catch (Exception e) {
			LogUtils.e(e);
		}
	}

	/**
	 * All operations run in one transaction. Any exception rolls back all of them and null is
	 * returned, and the URIs gathered before the failure still get notified.
	 */
	private ContentProviderResult[] applyBatchTransaction(
			ArrayList<ContentProviderOperation> operations, Hashtable<Integer, Uri> uris) {
		long before = 0;
		if (DEBUG) {
			before = System.currentTimeMillis();
			LogUtils.d("BATCH STARTED: numOperations=" + operations.size());
		}
		int numOperations = operations.size();
		ContentProviderResult[] results = new ContentProviderResult[numOperations];
		try {
			// Non-exclusive mode lets readers on readDb continue while the batch writes, which
			// works together with write-ahead logging.
			SQLiteDatabaseCompat.beginTransactionNonExclusive(writeDb);
			for (int i = 0; i < numOperations; i++) {
				ContentProviderOperation operation = operations.get(i);
				// Each operation calls back into this provider. Because the transaction is open,
				// insert, update and delete skip their own notifications, and update runs
				// synchronously instead of being queued. An insert that fails returns null, which
				// ContentProviderOperation.apply reports by throwing.
				results[i] = operation.apply(this, results, i);
				// The map is keyed by match code, so only the last URI seen for each code is kept.
				// Two inserts into different contacts' message URIs produce one notification, for
				// the second URI.
				uris.put(mMatcher.match(operation.getUri()), operation.getUri());
			}
			writeDb.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtils.e("applyBatch", e);
			results = null;
		} finally {
			writeDb.endTransaction();
		}
		if (DEBUG) {
			long after = System.currentTimeMillis();
			LogUtils.d("BATCH COMPLETED time=" + (after - before));
		}
		return results;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		ContentProviderResult[] results;
		// The map is filled while the transaction runs and read only after the lock and the
		// transaction are released.
		Hashtable<Integer, Uri> uris = new Hashtable<Integer, Uri>();
		if (DEBUG_SERIALIZE) {
			synchronized (this) {
				results = applyBatchTransaction(operations, uris);
			}
		} else {
			results = applyBatchTransaction(operations, uris);
		}

		// Notifications are sent whether or not the batch succeeded.
		for (Map.Entry<Integer, Uri> entry : uris.entrySet()) {
			notify(entry.getKey(), entry.getValue());
		}
		// A null result means the transaction rolled back. This is reported to the caller as
		// OperationApplicationException after observers have been notified.
		if (results == null) {
			throw new OperationApplicationException("applyBatch failed");
		}
		return results;
	}

	/**
	 * Returns the profile _id for an address. When no row matches, simpleQueryForLong throws
	 * SQLiteDoneException, and callers rely on that.
	 */
	private long getProfileId(String address) {
		long id;
		synchronized (mGetProfileId) {
			mGetProfileId.bindString(1, address);
			id = mGetProfileId.simpleQueryForLong();
		}
		return id;
	}

	/**
	 * Looks up an existing profile or inserts a row holding only the address. The lookup always
	 * uses the shared statement on writeDb; the db argument is used only for the insert.
	 */
	private long getOrInsertProfileAddr(SQLiteDatabase db, String address) {
		long id;
		try {
			id = getProfileId(address);
		} catch (SQLiteDoneException e) {
			// No profile with this address, insert a new row
			ContentValues values = new ContentValues();
			values.put("address", address);
			id = db.insertOrThrow("profiles", null, values);
		}
		return id;
	}

	/**
	 * Marks the contact so it stays in recents and stamps it with the current time in
	 * milliseconds. Returns the number of contacts updated, which is 0 if the _id does not exist.
	 */
	private int updateKeepInRecents(SQLiteDatabase db, String _id) {
		ContentValues values = new ContentValues();
		values.put("keep_in_recents", 1);
		values.put("last_interaction_time", System.currentTimeMillis());

		return db.update("contacts", values, "_id=?", new String[]{_id});
	}

	/**
	 * Throws SQLiteDoneException when the account has no contact with that address.
	 */
	private long getContactId(long accountId, String address) {
		long id;
		synchronized (mGetContactId) {
			mGetContactId.bindLong(1, accountId);
			mGetContactId.bindString(2, address);
			id = mGetContactId.simpleQueryForLong();
		}
		return id;
	}

	/**
	 * For messages/contacts/abc/accounts/7 this parses 7 as the account and takes abc as the
	 * address. It returns -1 when no contact matches. A non-numeric last segment throws
	 * NumberFormatException, which is not caught here.
	 */
	private long getContactIdFromUri(Uri uri) {
		long accountId = 0;
		String address = null;
		try {
			// The last segment has to be the account id. The URI pattern for this code ends in #,
			// which guarantees digits.
			accountId = Long.parseLong(uri.getLastPathSegment());
			address = uri.getPathSegments().get(2);
			return getContactId(accountId, address);
		} catch (SQLiteDoneException e) {
			LogUtils.w("Could not find contact for accountId=" + accountId + " address=" + address);
			return -1;
		}
	}

	/**
	 * Treats the message as a duplicate when at least one stored row matches. Any query failure is
	 * logged and counts as not a duplicate, so the message is inserted.
	 */
	private boolean isDuplicateMessage(String deliveryId, String payload) {
		try {
			// bindString does not accept null, so a missing payload is bound as an empty string
			// instead.
			if (payload == null) {
				payload = "";
			}

			synchronized (mGetCountFromDeliveryId) {
				mGetCountFromDeliveryId.bindString(1, deliveryId);
				mGetCountFromDeliveryId.bindString(2, payload);
				return mGetCountFromDeliveryId.simpleQueryForLong() != 0;
			}
		} catch (Exception e) {
			LogUtils.e("Query failed", e);
			return false;
		}
	}

	/**
	 * Lowercases the column's value in place. Absent or null values are left alone.
	 */
	private void tolower(ContentValues values, String column) {
		String val = values.getAsString(column);
		if (val != null) {
			values.put(column, val.toLowerCase());
		}
	}

	/**
	 * Image ids on profiles are stored in lower case whether they are inserted or updated.
	 */
	private void normaliseProfileContent(ContentValues values) {
		tolower(values, "avatar_id");
		tolower(values, "cover_image_id");
	}

	/**
	 * Applied on insert and on both account update paths, so the stored value is always lower
	 * case.
	 */
	private void normaliseAccountContent(ContentValues values) {
		tolower(values, "mxit_id");
	}

	/**
	 * Filters by URI code. Some codes go through updateOrInsert, which can insert a row when no
	 * row matches. Returns the number of rows affected, or 0 on any exception, including an
	 * unknown URI.
	 */
	private int doUpdate(boolean inTransaction, SQLiteDatabase db, int uriId, Uri uri,
	                     ContentValues values, String selection, String[] selectionArgs) {
		String table;
		long before = 0;
		int numRows = 0;
		try {
			if (DEBUG && !inTransaction) {
				before = System.currentTimeMillis();
				LogUtils.d("UPDATE STARTED: uri=" + uri);
			}

			switch (uriId) {
				case ACCOUNTS:
					table = "accounts";
					normaliseAccountContent(values);
					break;
				case CURRENT_ACCOUNT:
					table = "current_account";
					break;
				case MESSAGES:
					table = "messages";
					break;
				case MESSAGES_ID:
					table = "messages";
					selection = appendSelection(selection, "_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getId(uri));
					break;
				case MESSAGES_CONTACTS_ADDR_ACCOUNTS_ID:
					table = "messages";
					long contactId = getContactIdFromUri(uri);
					selection = appendSelection(selection, "contact_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, String.valueOf(contactId));
					break;
				case CONTACTS:
					table = "contacts";
					break;
				case ACCOUNTS_ID:
					table = "accounts";
					normaliseAccountContent(values);

					selection = appendSelection(selection, "_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getId(uri));
					break;
				case CONTACTS_ADDR:
					table = "contacts";

					selection = appendSelection(selection, "address=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getAddress(uri));
					break;
				case CONTACTS_ACCOUNTS_ID:
					table = "contacts";

					selection = appendSelection(selection, "account_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, uri.getPathSegments().get(2));
					break;
				case CONTACTS_ADDR_ACCOUNTS_ID:
					table = "contacts";

					String address = BaseTable.getAddress(uri);
					String accountId = uri.getPathSegments().get(3);
					String profileId = Long.toString(getOrInsertProfileAddr(db, address));

					selection = appendSelection(selection, "account_id=? AND profile_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, accountId, profileId);

					// The upsert filter here has the form "col=? AND col=?", which updateOrInsert
					// parses back into column values for the insert.
					numRows = updateOrInsert(db, table, values, selection, selectionArgs);
					break;
				case PROFILES:
					table = "profiles";
					normaliseProfileContent(values);
					break;
				case PROFILES_ADDR:
					table = "profiles";

					normaliseProfileContent(values);

					selection = appendSelection(selection, "address=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getAddress(uri));

					numRows = updateOrInsert(db, table, values, selection, selectionArgs);
					break;
				case GROUPS:
					table = "groups";
					normaliseProfileId(db, values, "profile_id");
					break;
				case GROUPS_MEMBERS:
					table = "groups";
					selection = appendSelection(selection, "contact_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getAddress(uri));
					break;
				case EMOTICONS:
					table = "emoticons";
					break;
				case EMOTICONS_ID:
					table = "emoticons";
					selection = appendSelection(selection, "_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getId(uri));
					break;
				case TIMELINE:
					table = "timeline";
					break;
				case TIMELINE_ADDR_ACC:
					table = "timeline";

					// A missing profile is created first, so the timeline row always refers to an
					// existing profile.
					String address2 = BaseTable.getAddress(uri);
					String profileId2 = Long.toString(getOrInsertProfileAddr(db, address2));
					// The profile id is added to the values and to the where clause.
					values.put("profile_id", profileId2);
					selection = appendSelection(selection, "profile_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, profileId2);

					numRows = updateOrInsert(db, table, values, selection, selectionArgs);
					break;
				case PHONE_BOOK:
					table = "phone_book";
					numRows = updateOrInsert(db, table, values, selection, selectionArgs);
					break;
				case PHONE_BOOK_ID:
					table = "phone_book";
					selection = appendSelection(selection, "_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getId(uri));
					break;
				case MAKE_FRIENDS_PROFILES_ID:
					table = "make_friends_info";
					selection = appendSelection(selection, "account_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getId(uri));
					numRows = updateOrInsert(db, table, values, selection, selectionArgs);
					break;
				case VOIP_ACCOUNTS_ID:
					table = "voip_account_info";
					selection = appendSelection(selection, "account_id=?");
					selectionArgs = ArrayUtils.addAll(selectionArgs, BaseTable.getId(uri));
					numRows = updateOrInsert(db, table, values, selection, selectionArgs);
					break;
				case CHAT_CARDS:
					table = "chat_cards";
					numRows = updateOrInsert(db, table, values, selection, selectionArgs);
					break;
				default:
					throw new UnsupportedOperationException("Unknown uri: " + uri);
			}

			// Codes that did not go through updateOrInsert get a plain update here. If
			// updateOrInsert returned 0, which only happens when it had no where clause and
			// matched nothing, the same update is run a second time.
			if (numRows == 0) {
				numRows = db.update(table, values, selection, selectionArgs);
			}

			// Only changes made outside a batch notify here. Batched changes are announced by
			// applyBatch.
			if (!inTransaction) {
				if (DEBUG) {
					long after = System.currentTimeMillis();
					LogUtils.d("UPDATE COMPLETED time=" + (after - before) + " uri=" + uri);
				}
				notify(uriId, uri);
			}
		} catch (Exception e) {
			LogUtils.e("Unable to update", e);
			return 0;
		}
		return numRows;
	}

	/**
	 * Updates first, and inserts only if no row matched and a where clause exists.
	 * default_display_name is held back during the update and copied to display_name when a row is
	 * inserted, so an existing display name is never overwritten by it.
	 */
	public int updateOrInsert(SQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs) {
		String defaultDisplayName = values.getAsString("default_display_name");
		if (defaultDisplayName != null)
			values.remove("default_display_name");
		// With a null where clause this updates every row in the table, and nothing is inserted
		// even if the table is empty.
		int numRows = db.update(table, values, whereClause, whereArgs);
		if (numRows == 0) {
			if (whereClause != null) {
				// nothing updated: insert a row built from the column=? pairs of the where clause
				String[] equalParts = whereClause.split("=");
				// Each part before an "=" ends with a column name. For "account_id=? AND
				// profile_id=?" the parts are "account_id", "? AND profile_id" and "?", so
				// account_id takes whereArgs[0] and profile_id takes whereArgs[1].
				String[] spaceParts;
				// Pairing by index assumes the j-th "=" in the clause belongs to the j-th
				// argument.
				for (int j = 0; j < equalParts.length - 1; j++) {
					spaceParts = equalParts[j].split(" ");
					values.put(spaceParts[spaceParts.length - 1], whereArgs[j]);
				}
				if (defaultDisplayName != null)
					values.put("display_name", defaultDisplayName);
				db.insertOrThrow(table, null, values);
				// One inserted row is reported as one row affected, so doUpdate does not run its
				// fallback update.
				numRows = 1;
			}
		}
		return numRows;
	}

	private void notify(ContentResolver cr, Uri uri) {
		if (DEBUG_NOTIFY) {
			LogUtils.i("uri=" + uri);
		}
		// syncToNetwork is false, so observers are told about the change but no network sync is
		// requested.
		cr.notifyChange(uri, null, false);
	}

	/**
	 * Notifies the changed URI, then the broader URIs whose query results depend on the changed
	 * table. For example, a profile change also refreshes contacts, the current user and the
	 * per-contact message lists.
	 */
	private void notify(int uriId, Uri uri) {
		ContentResolver cr = getContext().getContentResolver();
		notify(cr, uri);
		// Codes with no case here notify only the changed URI itself.
		switch (uriId) {
			case MESSAGES_CONTACTS_ADDR_ACCOUNTS_ID:
			case CONTACTS_ADDR_ACCOUNTS_ID:
				notify(cr, UserContract.Contacts.CONTENT_URI);
				break;
			case MESSAGES_ID:
			case MESSAGES:
				notify(cr, UserContract.Contacts.CONTENT_URI);
				notify(cr, UserContract.Messages.CONTENT_CONTACTS_URI);
				break;
			case CONTACTS:
				break;
			case PHONE_BOOK:
			case PHONE_BOOK_ID:
				notify(cr, UserContract.Contacts.CONTENT_URI);
				break;
			case TIMELINE:
			case TIMELINE_ADDR_ACC:
				notify(cr, UserContract.Timeline.CONTENT_URI);
				break;
			case ACCOUNTS:
				break;
			case PROFILES:
			case PROFILES_ADDR:
				notify(cr, UserContract.Contacts.CONTENT_URI);
				notify(cr, UserContract.CurrentAccount.CONTENT_USER_URI);

				notify(cr, UserContract.Messages.CONTENT_CONTACTS_URI);
				break;
			case GROUPS_ADDR_CONTACTS_ID:
				notify(cr, UserContract.Profiles.CONTENT_URI);
				break;
			case CURRENT_ACCOUNT:
				notify(cr, UserContract.Contacts.CONTENT_URI);
				notify(cr, UserContract.Messages.CONTENT_URI);
				notify(cr, UserContract.Messages.CONTENT_CONTACTS_URI);
				notify(cr, UserContract.CurrentAccount.CONTENT_USER_URI);
				notify(cr, UserContract.Accounts.CONTENT_URI);
				break;
			case ACCOUNTS_ID:
				notify(cr, UserContract.Profiles.CONTENT_URI);
				notify(cr, UserContract.CurrentAccount.CONTENT_USER_URI);
				break;
			case MAKE_FRIENDS_PROFILES:
				notify(cr, UserContract.MakeFriendsInfo.CONTENT_URI);
				break;
			case VOIP_ACCOUNTS:
				notify(cr, UserContract.VoipAccountInfo.CONTENT_URI);
				break;
		}
	}

	/**
	 * Resolves the code and runs the update on writeDb, taking the provider's monitor under
	 * DEBUG_SERIALIZE when no transaction is open.
	 */
	protected int doUpdate(boolean inTransaction, Uri uri,
	                       ContentValues values, String selection, String[] selectionArgs) {
		int uriId = mMatcher.match(uri);
		int numRows;
		if (DEBUG_SERIALIZE && !inTransaction) {
			synchronized (this) {
				numRows = doUpdate(inTransaction, writeDb, uriId, uri, values, selection, selectionArgs);
			}
		} else {
			numRows = doUpdate(inTransaction, writeDb, uriId, uri, values, selection, selectionArgs);
		}
		return numRows;
	}

	@Override
	public int update(final Uri uri, final ContentValues values,
	                  final String selection, final String[] selectionArgs) {
		// Read on the calling thread. A queued update is always passed false, so it notifies on
		// completion.
		final boolean inTransaction = writeDb.inTransaction();
		if (inTransaction) {
			// inside a transaction the update runs synchronously
			return doUpdate(inTransaction, uri, values, selection, selectionArgs);
		}
		// otherwise it runs on the updater thread and 0 is returned
		updater.execute(new Runnable() {

			// The queued task holds references to the caller's ContentValues and arguments and
			// reads them only when it runs.
			@Override
			public void run() {
				doUpdate(inTransaction, uri, values, selection, selectionArgs);
			}
		});
		return 0;
	}

	/**
	 * UriMatcher checks children in the order they were added and takes the first one that fits,
	 * without backtracking. Because "recents", "unread" and "accounts" are added before "*", an
	 * address equal to one of those words cannot be reached through contacts/<address>.
	 */
	private void initUriMatcher() {
		String authority = "com.fenvevan.android.user";
		mMatcher.addURI(authority, "profiles", PROFILES);
		mMatcher.addURI(authority, "profiles/account/#", PROFILES_ACCOUNT);
		mMatcher.addURI(authority, "profiles/*", PROFILES_ADDR);

		mMatcher.addURI(authority, "contacts", CONTACTS);
		mMatcher.addURI(authority, "contacts/recents/#", RECENTS);
		mMatcher.addURI(authority, "contacts/unread", UNREAD);
		// "#" accepts only digits, but "*" accepts any single segment, so this code takes account
		// ids that are not numeric.
		mMatcher.addURI(authority, "contacts/accounts/*", CONTACTS_ACCOUNTS_ID);
		mMatcher.addURI(authority, "contacts/*", CONTACTS_ADDR);
		mMatcher.addURI(authority, "contacts/*/accounts/*", CONTACTS_ADDR_ACCOUNTS_ID);
		mMatcher.addURI(authority, "last_activity/accounts/*", LAST_ACTIVITY_ACCOUNTS_ID);

		mMatcher.addURI(authority, "messages", MESSAGES);
		mMatcher.addURI(authority, "messages/contacts/*", MESSAGES_CONTACTS_ADDR);
		// The account segment must be numeric. getContactIdFromUri depends on this when it parses
		// the last segment.
		mMatcher.addURI(authority,
				"messages/contacts/*/accounts/#", MESSAGES_CONTACTS_ADDR_ACCOUNTS_ID);
		mMatcher.addURI(authority, "messages/*", MESSAGES_ID);

		mMatcher.addURI(authority, "accounts", ACCOUNTS);
		mMatcher.addURI(authority, "accounts/#", ACCOUNTS_ID);
		mMatcher.addURI(authority, "accounts/#/messages", ACCOUNTS_ID_MESSAGES);
		mMatcher.addURI(authority, "current_account", CURRENT_ACCOUNT);
		mMatcher.addURI(authority, "current_account/user", CURRENT_USER);

		mMatcher.addURI(authority, "groups", GROUPS);
		mMatcher.addURI(authority, "groups/*", GROUPS_MEMBERS);
		mMatcher.addURI(authority, "groups/*/contacts/#", GROUPS_ADDR_CONTACTS_ID);

		mMatcher.addURI(authority, "emoticons", EMOTICONS);
		mMatcher.addURI(authority, "emoticons/category/*", EMOTICON_CATEGORY);
		mMatcher.addURI(authority, "emoticons/#", EMOTICONS_ID);

		mMatcher.addURI(authority, "chat_cards", CHAT_CARDS);

		mMatcher.addURI(authority, "timeline", TIMELINE);
		mMatcher.addURI(authority, "timeline/*", TIMELINE_ADDR_ACC);

		mMatcher.addURI(authority, "phone_book", PHONE_BOOK);
		mMatcher.addURI(authority, "phone_book/#", PHONE_BOOK_ID);

		mMatcher.addURI(authority, "make_friends_info", MAKE_FRIENDS_PROFILES);
		mMatcher.addURI(authority, "make_friends_info/#", MAKE_FRIENDS_PROFILES_ID);

		mMatcher.addURI(authority, "voip_account_info", VOIP_ACCOUNTS);
		mMatcher.addURI(authority, "voip_account_info/#", VOIP_ACCOUNTS_ID);
	}

	/**
	 * Codes are grouped in hundreds by table family. They serve as switch labels throughout, and
	 * as keys for batch notifications, so each must be unique.
	 */
	private static final int PROFILES = 100;
	private static final int PROFILES_ACCOUNT = 101;
	private static final int PROFILES_ADDR = 102;
	private static final int CONTACTS = 200;
	private static final int RECENTS = 201;
	private static final int UNREAD = 202;
	private static final int CONTACTS_ADDR = 203;
	private static final int CONTACTS_ACCOUNTS_ID = 204;
	private static final int CONTACTS_ADDR_ACCOUNTS_ID = 205;
	private static final int LAST_ACTIVITY_ACCOUNTS_ID = 206;
	private static final int MESSAGES = 300;
	private static final int MESSAGES_ID = 301;
	private static final int MESSAGES_CONTACTS_ADDR = 302;
	private static final int MESSAGES_CONTACTS_ADDR_ACCOUNTS_ID = 303;
	private static final int ACCOUNTS = 400;
	private static final int ACCOUNTS_ID = 401;
	private static final int ACCOUNTS_ID_MESSAGES = 402;
	private static final int CURRENT_ACCOUNT = 403;
	private static final int CURRENT_USER = 502;
	private static final int GROUPS = 600;
	private static final int GROUPS_MEMBERS = 601;
	private static final int GROUPS_ADDR_CONTACTS_ID = 602;
	private static final int EMOTICONS = 700;
	private static final int EMOTICON_CATEGORY = 701;
	private static final int EMOTICONS_ID = 702;
	private static final int CHAT_CARDS = 800;
	private static final int TIMELINE = 900;
	private static final int TIMELINE_ADDR_ACC = 901;
	private static final int PHONE_BOOK = 1000;
	private static final int PHONE_BOOK_ID = 1001;
	private static final int MAKE_FRIENDS_PROFILES = 1100;
	private static final int MAKE_FRIENDS_PROFILES_ID = 1101;
	private static final int VOIP_ACCOUNTS = 1200;
	private static final int VOIP_ACCOUNTS_ID = 1201;

}
