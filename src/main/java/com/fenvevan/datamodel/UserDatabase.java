/*
 * Creates and migrates the app's per-user SQLite database through Android's SQLiteOpenHelper. The
 * constructor fills the static tables list, which onCreate, the version-10 reset and several
 * upgrade steps search by name to run a table's create statements. A new database gets every table
 * in list order and then imports login data left in older shared preferences. onUpgrade starts at
 * the stored version and falls through each later step to the current one. onOpen enables foreign
 * keys, and the Tables interface supplies table names and join clauses for queries built
 * elsewhere.
 */
package com.fenvevan.datamodel;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.fenvevan.analytics.AnalyticsUtils;
import com.fenvevan.comms.payload.FilePayload;
import com.fenvevan.util.LogUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper for storing user specific data.
 * 
 */

public class UserDatabase extends SQLiteOpenHelper
{
	public final static String DATABASE_NAME = "mxit.db";

	/**
	 * Raising this number needs a matching case at the end of onUpgrade; the last case is
	 * currently 40, which runs update40_41 and then breaks.
	 */
	private static final int DATABASE_VERSION = 41;

	private final Context context;
	/**
	 * Makes Table.create log every statement before executing it.
	 */
	private static final boolean DEBUG = true;

	public UserDatabase(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		// Assigned on every construction, before SQLiteOpenHelper can call onCreate or onUpgrade.
		// onCreate and the version-10 reset create the tables in this order.
		tables = new Table[] { new Table(Tables.PROFILES, UserContract.Profiles.CREATE),
				new Table(Tables.ACCOUNTS, UserContract.Accounts.CREATE),
				new Table(Tables.CURRENT_ACCOUNT, UserContract.CurrentAccount.CREATE),
				new Table(Tables.CONTACTS, UserContract.Contacts.CREATE),
				new Table(Tables.MESSAGES, UserContract.Messages.CREATE),
				new Table(Tables.GROUPS, UserContract.Groups.CREATE),
				new Table(Tables.EMOTICONS, UserContract.Emoticons.CREATE),
				new Table(Tables.CHAT_CARDS, UserContract.ChatCards.CREATE),
				new Table(Tables.TIMELINE, UserContract.Timeline.CREATE),
				new Table(Tables.PHONE_BOOK, UserContract.PhoneBook.CREATE),
				new Table(Tables.MAKE_FRIENDS_INFO, UserContract.MakeFriendsInfo.CREATE),
				new Table(Tables.VOIP_ACCOUNT_INFO, UserContract.VoipAccountInfo.CREATE),
		};
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// A failure is only logged, so statements that ran before it stay and the import of old
		// settings is skipped.
		try
		{

			for (Table t : tables)
			{
				t.create(db);
			}

			// Runs only for a brand-new database and only after all tables exist, because it
			// inserts into profiles and accounts and updates current_account.
			upgradeFrom_6_4_Version(db);

		}
		catch (Exception e)
		{
			LogUtils.e("Exception", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		LogUtils.w("Upgrading database from version " + oldVersion + " to " + newVersion);
		// each step falls through to the next so that all later upgrades are applied
		switch (oldVersion)
		{

		// Version 10 drops and recreates every table, discarding their rows, then breaks so none
		// of the later steps run on the fresh tables.
		case 10:
			for (Table t : tables)
			{
				t.drop(db);
				t.create(db);
			}
			LogUtils.w("Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which recreate all tables");
			break;
		// From 11 onward there are no breaks, so each case falls into the next; for example
		// oldVersion 33 runs update33_34 through update40_41, eight steps.
		case 11:
			update11_12(db);

		case 12:
			update12_13(db);

		case 13:
			update13_14(db);
		case 14:
			update14_15(db);
		// Versions 15 and 16 share one step.
		case 15:
		case 16:
			update15_17(db);

		case 17:
			update17_18(db);

		case 18:
			update18_19(db);

		case 19:
			update19_20(db);

		case 20:
			update20_21(db);

		// There is no separate 21 to 22 step; both versions start at update22_23.
		case 21:
		case 22:
			update22_23(db);

		case 23:
			update23_24(db);

		case 24:
			update24_25(db);

		case 25:
			update25_26(db);

		case 26:
			update26_27(db);

		case 27:
			update27_28(db);

		case 28:
			update28_29(db);

		case 29:
			update29_30(db);
		case 30:
			update30_31(db);
		case 31:
			update31_32(db);
		case 32:
			update32_33(db);
		case 33:
			update33_34(db);
		case 34:
			update34_35(db);

		case 35:
			update35_36(db);
			
		case 36:
			update36_37(db);	
		case 37:
			update37_38(db);	
		case 38:
			update38_39(db);	
		case 39: 
			update39_40(db);
		case 40:	
			update40_41(db);
			break;
		// Versions outside 10 to 40, such as anything below 10, are left unchanged.
		default:
			break;
		}
	}

	/**
	 * Uses plain execSQL instead of addColumn, so an error here, including an existing column,
	 * leaves onUpgrade.
	 */
	private void update11_12(SQLiteDatabase db)
	{
		// SEARCH SUPPORT
		String sql = "ALTER TABLE " + Tables.PROFILES + " ADD COLUMN " + "last_search_idx" + " INTEGER"
				+ ";";
		db.execSQL(sql);

	}

	private void update12_13(SQLiteDatabase db)
	{
		// ** OTP Support **//

		// adding is_generated column in the existing table
		String sql = "ALTER TABLE " + Tables.ACCOUNTS + " ADD COLUMN " + "is_generated" + " INTEGER"
				+ ";";
		db.execSQL(sql);
		// ** adding OTP column in the existing table

		sql = "ALTER TABLE " + Tables.ACCOUNTS + " ADD COLUMN " + "OTP" + " TEXT" + ";";
		db.execSQL(sql);

	}

	/**
	 * Backfills file_category for existing messages: it selects rows whose subsystem matches the
	 * first argument, or the second argument together with the packet type, parses each payload
	 * with FilePayload.create and writes the payload's category into that row. Rows whose payload
	 * does not parse keep a null category.
	 */
	private void refreshFileCategory(SQLiteDatabase db)
	{
		final String query = "SELECT " + "_id" + "," + "payload" + " FROM " + Tables.MESSAGES
				+ " WHERE "
				+ "subsystem" + "=? OR (" + "subsystem" + "=? AND " + "packet_type" + "=?)";
		// The three numeric arguments fill the three placeholders in the order they appear in the
		// query.
		Cursor c = db.rawQuery(query, new String[] {
				String.valueOf(10001), String.valueOf(300022),
				String.valueOf(24)
		});
		while (c.moveToNext())
		{
			long rowId = c.getLong(0);
			String payload = c.getString(1);
			FilePayload filePayload = FilePayload.create(payload);
			if (filePayload != null)
			{
				db.execSQL("UPDATE " + Tables.MESSAGES + " SET " + "file_category" + "="
						+ filePayload.getCategory() + " WHERE " + "_id" + "=" + Long.toString(rowId));
			}
		}
	}

	/**
	 * Adding the column, indexing it and backfilling it share one transaction, so they take effect
	 * together. On an exception nothing is marked successful, and onUpgrade goes on with the next
	 * step.
	 */
	private void update13_14(SQLiteDatabase db)
	{
		try
		{

			db.beginTransaction();
			String COL_FILE_CATEGORY = "file_category";
			db.execSQL("ALTER TABLE " + Tables.MESSAGES + " ADD COLUMN " + COL_FILE_CATEGORY + " INTEGER");
			db.execSQL(UserContract.Messages.createIndex(Tables.MESSAGES, COL_FILE_CATEGORY));
			// Must follow the ALTER, because the backfill writes into the column it adds.
			this.refreshFileCategory(db);

			db.setTransactionSuccessful();

		}
		catch (Exception e)
		{
			LogUtils.e("could not update db", e);
			return;
		}
		finally
		{
			db.endTransaction();

		}

	}

	/**
	 * Both account columns are added in one transaction, so a failure on the second does not leave
	 * only the first.
	 */
	private void update14_15(SQLiteDatabase db)
	{
		try
		{

			db.beginTransaction();
			String COL_OFFLINE_STATE = "offline_err_state";
			String COL_OFFLINE_MESSAGE = "offline_err_message";

			db.execSQL("ALTER TABLE " + Tables.ACCOUNTS + " ADD COLUMN " + COL_OFFLINE_STATE + " TEXT;");
			db.execSQL("ALTER TABLE " + Tables.ACCOUNTS + " ADD COLUMN " + COL_OFFLINE_MESSAGE + " TEXT;");

			db.setTransactionSuccessful();

		}
		catch (Exception e)
		{
			LogUtils.e("could not update db", e);
			return;
		}
		finally
		{
			db.endTransaction();

		}

	}

	/**
	 * Only the emoticons table is dropped and recreated, so its rows are discarded while every
	 * other table keeps its data.
	 */
	private void update15_17(SQLiteDatabase db)
	{
		try
		{

			db.beginTransaction();
			for (Table t : tables)
			{
				if (t.name.equals(Tables.EMOTICONS))
				{
					t.drop(db);
					t.create(db);
				}
			}
			db.setTransactionSuccessful();

		}
		catch (Exception e)
		{
			LogUtils.e("could not update db", e);
			return;
		}
		finally
		{
			db.endTransaction();

		}
	}

	private void update17_18(SQLiteDatabase db)
	{

		// generated password flag column added in the existing table

		String sql = "ALTER TABLE " + Tables.ACCOUNTS + " ADD COLUMN " + "is_password_generated"
				+ " INTEGER" + ";";
		db.execSQL(sql);
	}

	/**
	 * Builds its index statement through the contract's helper, as update13_14 does for messages.
	 */
	private void update18_19(SQLiteDatabase db)
	{
		// Adding index on profiles.last_modified
		db.execSQL(UserContract.Profiles.createIndex(Tables.PROFILES, "last_modified"));

	}

	private void update19_20(SQLiteDatabase db)
	{
		// Adding address_book_name column to the profile table
		String sql = "ALTER TABLE " + Tables.PROFILES + " ADD COLUMN " + "address_book_name" + " STRING"
				+ ";";
		db.execSQL(sql);

		// Adding deleted column to the profile table
		sql = "ALTER TABLE " + Tables.PROFILES + " ADD COLUMN " + "deleted" + " INTEGER" + ";";

		db.execSQL(sql);
	}

	/**
	 * Creates the two tables from the current create statements instead of altering anything.
	 */
	private void update20_21(SQLiteDatabase db)
	{
		// adding new tables
		for (Table t : tables)
		{
			if (t.name.equals(Tables.CHAT_CARDS) || t.name.equals(Tables.TIMELINE))
			{
				t.create(db);
			}
		}
	}
	
	// Adds a column, ignoring the error if it already exists
	private void addColumn(SQLiteDatabase db, String tableName, String colName, String constraint) {
		try {
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + colName + " " + constraint + ";";			
			db.execSQL(sql);
			LogUtils.d(sql);
		} catch (Exception e) {
			 
			try{
				// Matches SQLite's error text for an existing column, so running a step again on a
				// database that already has the column only logs a warning. Any other error is
				// logged and swallowed, so callers always continue.
				if(e.toString().indexOf("duplicate column name")>=0){
					LogUtils.w(e.toString());
					return;
				}				
			}catch (Exception ex) {
			}
			
			LogUtils.e(e); 
		}		
	}

	
	private void update22_23(SQLiteDatabase db)
	{
		// adding new column
		addColumn(db, Tables.PROFILES, "typing_state", "INTEGER");
	}
	  
	/**
	 * Creates phone_book, which update24_25 then alters; that order must stay.
	 */
	private void update23_24(SQLiteDatabase db)
	{
		// adding new tables
		for (Table t : tables)
		{
			if (t.name.equals(Tables.PHONE_BOOK))
			{
				t.create(db);
			}
		}
	}
	 
	private void update24_25(SQLiteDatabase db)
	{
		// DEFAULT 0 gives rows that already exist the value 0 instead of null.
		addColumn(db, Tables.PHONE_BOOK, "deleted", "INTEGER DEFAULT 0");
		addColumn(db, Tables.PHONE_BOOK, "state", "INTEGER DEFAULT 0");
	}
	 
	private void update25_26(SQLiteDatabase db)
	{
	
		addColumn(db, Tables.CONTACTS, "hidden", "INTEGER DEFAULT 0");
	}

	private void update26_27(SQLiteDatabase db)
	{
		// Adds two URL columns and then, one update per row, writes fixed default URLs into every
		// account that exists at upgrade time. Rows inserted later are not touched here.
		try
		{
			addColumn(db, Tables.ACCOUNTS, "res_url", "TEXT");
			addColumn(db, Tables.ACCOUNTS, "dotbot_url", "TEXT");

			// update existing accounts with default URLs
			final String query = "SELECT " + "_id" + " FROM " + Tables.ACCOUNTS;
			// The cursor has one column, _id, read by index 0.
			Cursor c = db.rawQuery(query, null);

			while (c.moveToNext())
			{
				long accountId = c.getLong(0);

				ContentValues accountValues = new ContentValues();
				accountValues.put("res_url", "http://www.messenger.example/res");
				accountValues.put("dotbot_url", "http://dotbot.messenger.example/");
				db.update(Tables.ACCOUNTS, accountValues, "_id" + "=?",
						new String[]
						{ String.valueOf(accountId) });

			}
		}
		catch (Exception e)
		{
			LogUtils.e("could not update db", e);
			return;
		}

	}


	/**
	 * An exception at any statement ends the step, so the statements after it are skipped while
	 * the viewed column, added first, stays.
	 */
	private void update27_28(SQLiteDatabase db)
	{
		try
		{

			addColumn(db, Tables.CONTACTS, "viewed", "INTEGER DEFAULT 0");

			String sql = "DROP INDEX contacts_deleted_idx;";
			db.execSQL(sql);
			
			// Creates a single index covering both columns, in this order.
			sql = UserContract.Messages.createIndex(Tables.MESSAGES, "is_viewed", "is_sent");
			db.execSQL(sql);
			sql = UserContract.Contacts.createIndex(Tables.CONTACTS, "keep_in_recents");
			db.execSQL(sql);
			sql = UserContract.Contacts.createIndex(Tables.CONTACTS, "sub_type");
			db.execSQL(sql);
		}
		catch (Exception e)
		{
			LogUtils.e("could not do update27_28", e);
			return;
		}

	}

	private void update28_29(SQLiteDatabase db)
	{
		deleteUnusedProfiles(db);
	}

	/**
	 * Order matters: recreating timeline empties it, so its rows no longer hold profiles. Merging
	 * duplicates then leaves the extra duplicate rows unreferenced, so the final delete removes
	 * them.
	 */
	private void update29_30(SQLiteDatabase db)
	{
		fixTimelineForeignKey(db);
		fixDuplicateProfiles(db);
		deleteUnusedProfiles(db);
	}

	private void update30_31(SQLiteDatabase db)
	{	
		addColumn(db, Tables.CONTACTS, "invite_msg_added", "INTEGER DEFAULT 0");		
	}
	
	private void update31_32(SQLiteDatabase db)
	{	
		addColumn(db, Tables.CONTACTS, "muted", "INTEGER DEFAULT 0");		
	}
	
	private void update32_33(SQLiteDatabase db)
	{	
		addColumn(db, Tables.MESSAGES, "message_event_state", "INTEGER DEFAULT 0");	
	}
	
	private void update33_34(SQLiteDatabase db)
	{	
		// Like the other addColumn steps, this succeeds on a database that already has the column.
		addColumn(db, Tables.ACCOUNTS, "session_state", "STRING ");		
	}
	
	private void update34_35(SQLiteDatabase db)
	{	
		addColumn(db, Tables.TIMELINE, "unread", "INTEGER DEFAULT 0");		
	}
	
	/**
	 * Creates make_friends_info from its current create statements.
	 */
	private void update35_36(SQLiteDatabase db)
	{// adding new tables
		for (Table t : tables)
		{
			if (t.name.equals(Tables.MAKE_FRIENDS_INFO))
			{
				t.create(db);
			}
		}	
	}
	
	/**
	 * Creates the voip table before any step alters it; update40_41 adds a column to it.
	 */
	private void update36_37(SQLiteDatabase db)
	{
		try {
			for (Table t : tables)
			{
				if (t.name.equals(Tables.VOIP_ACCOUNT_INFO))
				{
					t.create(db);
				}
			}
			addColumn(db, Tables.PROFILES, "voip_did", "STRING ");
			
		} catch (Exception e) {
			LogUtils.e("update36_37", e);
		}			
	}
	private void update37_38(SQLiteDatabase db)
	{
		try {
			addColumn(db, Tables.ACCOUNTS, "voip_url", "STRING ");
			
		} catch (Exception e) {
			LogUtils.e("update37_38", e);
		}						
	}
	/**
	 * Intentionally empty, so databases at version 38 only pass through to the next step.
	 */
	private void update38_39(SQLiteDatabase db)
	{						
	}
	private void update39_40(SQLiteDatabase db)
	{					
		try {			
			addColumn(db, Tables.PROFILES, "voip_enabled", "INTEGER DEFAULT 0");
			
		} catch (Exception e) {
			LogUtils.e("update39_40", e);
		}
	}
	
	/**
	 * Depends on voip_account_info existing, which update36_37 ensures for upgrades from 36 or
	 * earlier.
	 */
	private void update40_41(SQLiteDatabase db)
	{		
		try {	
			LogUtils.d("VOIP: Adding new expiry_timestamp column for the voip account info table");
			addColumn(db, Tables.VOIP_ACCOUNT_INFO, "expiry_timestamp", "STRING ");
			
		} catch (Exception e) {
			LogUtils.e("update40_41", e);
		}	
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		// Enable foreign key constraints
		if (!db.isReadOnly())
		{
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	/**
	 * Finds profiles that share an address and points every reference at one of them. The rows
	 * that lose their references are not deleted here; deleteUnusedProfiles removes them later.
	 * The subquery keeps only addresses seen more than once, and a null address never matches the
	 * join, so it is never merged.
	 */
	public void fixDuplicateProfiles(SQLiteDatabase db)
	{
		Cursor c = null;
		
		try {
			Hashtable<String, ArrayList<Long>> profiles = new Hashtable<String, ArrayList<Long>>();
			// Ordering by address then _id gives each address's id list in ascending order, which
			// updateProfileIds relies on to keep the highest id.
			c = db.rawQuery("SELECT " + Tables.PROFILES + ".address, " + Tables.PROFILES + "._id FROM " + Tables.PROFILES +
							" JOIN (SELECT address FROM " + Tables.PROFILES + " GROUP BY address HAVING COUNT(*) > 1) " +
							"AS dup_addrs ON dup_addrs.address = " + Tables.PROFILES + ".address" + 
							" ORDER BY " + Tables.PROFILES + ".address, " + Tables.PROFILES + "._id", null);
			if(c.moveToFirst())
			{
				do {
					String address = c.getString(0);
					long id = c.getLong(1);
					// Example: address rows with ids 4, 9 and 12 end up as the list [4, 9, 12]
					// under that address.
					ArrayList<Long> ids = profiles.get(address);
					if(ids == null) {
						ids = new ArrayList<Long>();
						profiles.put(address, ids);
					}
					ids.add(id);
				} while(c.moveToNext());
			}
			// The cursor is closed before the transaction starts; c is set to null so the finally
			// block does not close it again.
			c.close();
			c = null;
			
			db.beginTransaction();
			for (Map.Entry<String, ArrayList<Long>> e : profiles.entrySet())
				updateProfileIds(db, e.getValue());
			db.setTransactionSuccessful();
			// The count is the number of duplicated addresses, not the number of profile rows
			// merged.
			LogUtils.i("Fixed " + profiles.size() + " duplicate profiles");
		}
		catch (Exception e)
		{
			LogUtils.w("Unable to fix duplicate profiles - giving up", e);
		}
		finally {
			if(c != null)
				c.close();
			db.endTransaction();
		}		
	}
	
	/**
	 * With ids [4, 9, 12], id 12 is removed from the list and kept, and 4 and 9 are rewritten to
	 * 12 in every referencing column. The caller's list is changed in place. Lists with fewer than
	 * two ids need no merge.
	 */
	private void updateProfileIds(SQLiteDatabase db, ArrayList<Long> ids)
	{
		if (ids == null || ids.size() <= 1)
			return;

		// The last ID is kept; the remaining IDs are remapped to it
		long id = ids.remove(ids.size() - 1);
		
		updateProfileId(db, Tables.ACCOUNTS, ids, id, "profile_id");
		updateProfileId(db, Tables.TIMELINE, ids, id, "profile_id");
		updateProfileId(db, Tables.GROUPS, ids, id, "profile_id");
		// Messages reference profiles in two columns, so each column is rewritten separately.
		updateProfileId(db, Tables.MESSAGES, ids, id, "tx_profile_id");
		updateProfileId(db, Tables.MESSAGES, ids, id, "rx_profile_id");
		updateProfileId(db, Tables.CONTACTS, ids, id, "profile_id");
	}
	
	/**
	 * Rewrites id_col from any value in values to id. Several values give one placeholder each, so
	 * [4, 9] with id 12 on contacts becomes UPDATE contacts SET profile_id=12 WHERE profile_id IN
	 * (?,?) with arguments 4 and 9; a single value uses =?.
	 */
	private void updateProfileId(SQLiteDatabase db, String table, ArrayList<Long> values, long id, String id_col)
	{
		if (values == null || values.size() == 0)
			return;
		// Collects the ids only for the log line; the SQL binds them through placeholders.
		StringBuffer valuesList = new StringBuffer("");
		String whereArgs;
		if (values.size() > 1) {
			Iterator<Long> i = values.iterator();
			StringBuffer sb = new StringBuffer(" IN (");
			boolean first = true;
			while (i.hasNext()) {
				long lid = i.next();
				if (!first) {
					sb.append(",");
					valuesList.append(",");
				}
				sb.append("?");
				valuesList.append(lid);
				first = false;
			}
			sb.append(")");
			whereArgs = sb.toString();
		}
		else {
			whereArgs = "=?";
			valuesList.append(String.valueOf(values.get(0)));
		}
		// The target id is a long, so it is appended directly; only the old ids are bound.
		String sql = "UPDATE " + table + " SET " + id_col + "=" + id + " WHERE " + id_col +whereArgs;
		LogUtils.i(sql + " [" + valuesList.toString() + "]");
		db.execSQL(sql, values.toArray());
	}

	/**
	 * Dropping and recreating timeline applies its current create statements, including its
	 * foreign key, and discards all timeline rows.
	 */
	private void fixTimelineForeignKey(SQLiteDatabase db)
	{
		try
		{
			LogUtils.i("Updating timeline table foreign key");
			db.beginTransaction();
			for (Table t : tables)
			{
				if (t.name.equals(Tables.TIMELINE))
				{
					t.drop(db);
					t.create(db);
				}
			}
			db.setTransactionSuccessful();
			LogUtils.i("Timeline foreign key fixed");

		}
		catch (Exception e)
		{
			LogUtils.w("Unable to fix timeline's foreign key - giving up", e);
		}
		finally
		{
			db.endTransaction();
		}
	}
		
	private final String selectFrom(String table){
		return selectFrom(table, "profile_id");
	}
	
	/**
	 * Produces SELECT profiles._id FROM table JOIN profiles ON table.col=profiles._id with a
	 * trailing space, so callers can append another JOIN or UNION directly.
	 */
	private final String selectFrom(String table, String col){
		StringBuilder b = new StringBuilder();
		b.append("SELECT ").append(Tables.PROFILES).append(".").append("_id").append(" FROM ").append(table);
		b.append(" JOIN ").append(Tables.PROFILES).append(" ON ").append(table).append(".").append(col).append("=").append(Tables.PROFILES).append(".").append("_id").append(" ");
		return b.toString();
	}

	/**
	 * Deletes every profile whose id is not reached from groups, timeline, contacts, accounts or
	 * the sender or receiver of a message. Every branch except accounts also requires a chain to
	 * an account row through contacts. Errors are logged and not rethrown, so upgrade steps that
	 * call it continue.
	 */
	public void deleteUnusedProfiles(SQLiteDatabase db)
	{
		// Shared join fragments; both end in a space so the next SQL piece can follow them.
		final String CONTACTS_JOIN_ACCOUNTS = "JOIN " + Tables.ACCOUNTS + " ON " + UserContract.Contacts.qualify("account_id") + "=" + UserContract.Accounts.qualify("_id") + " ";
		final String MESSAGES_JOIN_CONTACTS = "JOIN " + Tables.CONTACTS + " ON " + UserContract.Messages.qualify("contact_id") + "=" + UserContract.Contacts.qualify("_id") + " ";
		
		if (db == null)
			LogUtils.w("Unable to delete unused profiles");
		else
		{
			try
			{
				// The UNION of all branches is wrapped in SELECT * FROM (...) and used as the NOT
				// IN list; UNION also drops repeated ids.
				String sql = "DELETE FROM " + Tables.PROFILES + " WHERE " + "_id" + " NOT IN ( SELECT * FROM (" +  
							 selectFrom(Tables.GROUPS) + "JOIN " + Tables.CONTACTS + " ON " + UserContract.Groups.qualify("contact_id") + "=" + UserContract.Contacts.qualify("_id") + " " + CONTACTS_JOIN_ACCOUNTS +
							 " UNION " + selectFrom(Tables.TIMELINE) + "LEFT JOIN " + Tables.CONTACTS + " ON " + UserContract.Timeline.qualify("profile_id") + "=" + UserContract.Contacts.qualify("profile_id") + " " + CONTACTS_JOIN_ACCOUNTS +
							 " UNION " + selectFrom(Tables.CONTACTS)  + CONTACTS_JOIN_ACCOUNTS +  
							 " UNION " + selectFrom(Tables.ACCOUNTS) + 
							 " UNION " + selectFrom(Tables.MESSAGES, "rx_profile_id") + MESSAGES_JOIN_CONTACTS + CONTACTS_JOIN_ACCOUNTS + 
							 " UNION " + selectFrom(Tables.MESSAGES, "tx_profile_id") + MESSAGES_JOIN_CONTACTS + CONTACTS_JOIN_ACCOUNTS + "))";
				db.execSQL(sql);
			}
			catch (Exception e)
			{
				LogUtils.w("Unable to delete unused profiles", e);
			}
		}
	}

	/**
	 * Pairs a table name with the statements that build it; create runs them in array order.
	 */
	static class Table
	{
		private String name;
		private String[] createStatements;

		Table(String name, String[] createStatements)
		{
			this.name = name;
			this.createStatements = createStatements;
		}

		/*
		 * Drops the table if it exists
		 */

		public void drop(SQLiteDatabase db)
		{
			// IF EXISTS makes dropping a missing table a no-op, so the version-10 reset works on
			// partial schemas.
			db.execSQL("DROP TABLE IF EXISTS " + this.name + ";");
		}

		public void create(SQLiteDatabase db)
		{
			for (String create : createStatements)
			{
				if (DEBUG)
				{
					LogUtils.d(create);
				}
				db.execSQL(create);
			}
		}
	}

	/**
	 * Tables in this database. Fully-qualified table names are defined here,
	 * along with join clauses for common joins.
	 */
	interface Tables
	{

		// Tables
		String PROFILES = "profiles";
		/**
		 * These strings are used as SQL identifiers and as the keys upgrade steps match against
		 * Table.name.
		 */
		String ACCOUNTS = "accounts";
		String CURRENT_ACCOUNT = "current_account";
		String CONTACTS = "contacts";
		String MESSAGES = "messages";
		String GROUPS = "groups";
		String EMOTICONS = "emoticons";
		String CHAT_CARDS = "chat_cards";
		String TIMELINE = "timeline";
		String PHONE_BOOK = "phone_book";
		String MAKE_FRIENDS_INFO = "make_friends_info";
		String VOIP_ACCOUNT_INFO = "voip_account_info";
		// Join tables for common joins
		String MAKE_FRIENDS_PROFILES_JOIN_CURRENT_ACCOUNT = MAKE_FRIENDS_INFO + " JOIN " + CURRENT_ACCOUNT + " ON "
		+ UserContract.MakeFriendsInfo.qualify("account_id") + "=" + UserContract.CurrentAccount.qualify("account_id");
		String VOIP_ACCOUNT_INFO_JOIN_CURRENT_ACCOUNT = VOIP_ACCOUNT_INFO + " JOIN " + CURRENT_ACCOUNT + " ON "
		+ UserContract.VoipAccountInfo.qualify("account_id") + "=" + UserContract.CurrentAccount.qualify("account_id");
		
		String TIMELINE_JOIN_CONTACTS_PROFILES = TIMELINE + " JOIN " + PROFILES + " ON "
				+ UserContract.Timeline.qualify("profile_id") + "=" + UserContract.Profiles.qualify("_id") + " LEFT JOIN "
				+ CONTACTS + " ON " + UserContract.Timeline.qualify("profile_id") + "="
				+ UserContract.Contacts.qualify("profile_id");
		String MESSAGES_JOIN_CONTACTS_ACCOUNTS_PROFILES = MESSAGES + " JOIN " + CONTACTS + " ON "
				+ UserContract.Messages.qualify("contact_id") + "=" + UserContract.Contacts.qualify("_id") + " JOIN " + ACCOUNTS
				+ " ON " + UserContract.Contacts.qualify("account_id") + "=" + UserContract.Accounts.qualify("_id") + " JOIN "
				+ PROFILES + " ON " + UserContract.Contacts.qualify("profile_id") + "=" + UserContract.Profiles.qualify("_id");

		/**
		 * The CROSS JOIN pairs every account row with every current_account row, so callers must
		 * filter to the current account themselves.
		 */
		String ACCOUNTS_JOIN_PROFILES = ACCOUNTS + " JOIN " + PROFILES + " ON profile_id="
				+ UserContract.Profiles.qualify("_id") + " CROSS JOIN " + CURRENT_ACCOUNT;

		String CURRENT_ACCOUNT_JOIN_ACCOUNTS_PROFILES = CURRENT_ACCOUNT + " JOIN " + ACCOUNTS + " ON "
				+ UserContract.CurrentAccount.qualify("account_id") + "=" + UserContract.Accounts.qualify("_id") + " JOIN "
				+ PROFILES + " ON profile_id=" + UserContract.Profiles.qualify("_id");

		String CONTACTS_JOIN_CURRENT_ACCOUNT_PROFILES = CONTACTS + " JOIN " + CURRENT_ACCOUNT + " ON "
				+ UserContract.Contacts.qualify("account_id") + "=" + UserContract.CurrentAccount.qualify("account_id")
				+ " JOIN " + PROFILES + " ON profile_id=" + UserContract.Profiles.qualify("_id");
		String CONTACTS_JOIN_PROFILES = CONTACTS + " JOIN " + PROFILES + " ON profile_id="
				+ UserContract.Profiles.qualify("_id");
		/**
		 * Profiles are joined three times under the aliases contacts_profile, tx_profile and
		 * rx_profile; the receiver join is a LEFT OUTER JOIN, so messages with no matching
		 * receiver profile still appear.
		 */
		String MESSAGES_JOIN_FOR_CHAT_SCREEN = MESSAGES + " JOIN " + CONTACTS + " ON contact_id="
				+ UserContract.Contacts.qualify("_id") + " JOIN " + CURRENT_ACCOUNT + " ON "
				+ UserContract.Contacts.qualify("account_id") + "=" + UserContract.CurrentAccount.qualify("account_id")
				+ " JOIN " + PROFILES + " AS contacts_profile ON profile_id="
				+ UserContract.Contacts.Profile.qualify("_id") + " JOIN " + PROFILES + " AS tx_profile ON "
				+ UserContract.Messages.qualify("tx_profile_id") + "=" + UserContract.Messages.TxProfile.qualify("_id") + " LEFT OUTER JOIN "
				+ PROFILES + " AS rx_profile ON "
				+ UserContract.Messages.qualify("rx_profile_id") + "=" + UserContract.Messages.RxProfile.qualify("_id");

		String CONTACTS_JOIN_CURRENT_ACCOUNT_MESSAGES_PROFILES = CONTACTS + " JOIN " + CURRENT_ACCOUNT + " ON "
				+ UserContract.Contacts.qualify("account_id") + "=" + UserContract.CurrentAccount.qualify("account_id")
				+ " JOIN " + MESSAGES + " ON contact_id=" + UserContract.Contacts.qualify("_id") + " JOIN " + PROFILES
				+ " AS contacts_profile ON " + "profile_id=" + UserContract.Contacts.Profile.qualify("_id");

		/**
		 * Extends the contacts and messages join above with the same sender and receiver profile
		 * joins as the chat-screen join.
		 */
		String RECENTS_JOIN_PROFILES_MESSAGES = CONTACTS_JOIN_CURRENT_ACCOUNT_MESSAGES_PROFILES + " JOIN " + PROFILES
		+ " AS tx_profile ON " + UserContract.Messages.qualify("tx_profile_id") + "=" + UserContract.Messages.TxProfile.qualify("_id")
		+ " LEFT OUTER JOIN " +PROFILES + " AS rx_profile ON " + UserContract.Messages.qualify("rx_profile_id") + "=" + UserContract.Messages.RxProfile.qualify("_id");
		
		/**
		 * The left join keeps profiles that no contact references, with contact columns null.
		 */
		String PROFILES_LEFT_JOIN_CONTACTS = PROFILES + " LEFT OUTER JOIN " + CONTACTS + " ON " + UserContract.Profiles.qualify("_id")
				+ "=" + UserContract.Contacts.qualify("profile_id");

		String GROUPS_JOIN_PROFILES = GROUPS + " JOIN " + PROFILES + " ON " + UserContract.Groups.qualify("profile_id") + "="
				+ UserContract.Profiles.qualify("_id") + " JOIN " + CONTACTS + " ON "
				+ UserContract.Groups.qualify("contact_id") + "=" + UserContract.Contacts.qualify("_id") + " JOIN " + PROFILES
				+ " AS contacts_profile ON " + UserContract.Contacts.qualify("profile_id") + "="
				+ UserContract.Contacts.Profile.qualify("_id");

		String CONTACTS_JOIN_LAST_ACTIVITY = CONTACTS + " JOIN " + PROFILES + " ON "
				+ UserContract.Contacts.qualify("profile_id") + "=" + UserContract.Profiles.qualify("_id") + " JOIN " + ACCOUNTS
				+ " ON " + UserContract.Contacts.qualify("account_id") + "=" + UserContract.Accounts.qualify("_id")
				+ " LEFT OUTER JOIN " + MESSAGES + " ON " + UserContract.Messages.qualify("contact_id") + " = "
				+ UserContract.Contacts.qualify("_id");

		/**
		 * Joins accounts twice, once under the alias my_account, and matches profiles on any of
		 * several conditions, so one contact row can yield a row for its own profile, its group
		 * member, its account's profile, and each profile whose last_modified is null.
		 */
		String PROFILES_JOIN_ACCOUNTS_CONTACTS_GROUPS = CONTACTS + " JOIN " + ACCOUNTS + " ON "
				+ UserContract.Contacts.qualify("account_id") + "=" + UserContract.Accounts.qualify("_id") + " LEFT JOIN " + GROUPS
				+ " ON " + UserContract.Contacts.qualify("_id") + "=" + UserContract.Groups.qualify("contact_id")
				+ " JOIN " + ACCOUNTS + " AS my_account ON " +UserContract.Contacts.qualify("account_id") + "= my_account._id JOIN " + PROFILES + " ON (" + UserContract.Contacts.qualify("profile_id") + "=" + UserContract.Profiles.qualify("_id") + " OR " 
				+ UserContract.Groups.qualify("profile_id") + "=" + UserContract.Profiles.qualify("_id") + " OR my_account." + "profile_id" + "=" + UserContract.Profiles.qualify("_id") + "  OR "
				+ UserContract.Profiles.qualify("last_modified" + " IS NULL") + " )";

	}

	/**
	 * Filled by the constructor and read by onCreate, onUpgrade and the steps that recreate single
	 * tables.
	 */
	static Table[] tables;

	/**
	 * Moves login data from an older shared-preferences file into a new profile, a new account and
	 * the current_account row. It returns true only when every step, including the preference and
	 * analytics calls, completed; onCreate ignores the result.
	 */
	private boolean upgradeFrom_6_4_Version(SQLiteDatabase db)
	{
		final String OLD_DEFAULT_USER = "MXiDefaultUser";

		String val_DC = "";
		String val_LoginName = "";
		String val_MXitID = "";
		String val_Password = "";
		String val_SocketList = "";
		String val_Clientkey = "";

		String val_birthday = "";
		int val_gender = 0;
		String val_displayname = "";

		boolean upgrade = false;

		LogUtils.d("Trying to open settings for MXiDefaultUser");

		// open old preferences
		SharedPreferences preferences_old = context.getSharedPreferences(OLD_DEFAULT_USER, 0);
		if (preferences_old != null)
		{

			LogUtils.d("old settings found");

			// ## back up user and connection parameters ##
			val_DC = preferences_old.getString("distributioncode", "");
			val_Password = preferences_old.getString("password", "");
			val_LoginName = preferences_old.getString("loginname", "");
			val_SocketList = preferences_old.getString("socketlist", "");
			val_Clientkey = preferences_old.getString("clientkey", "");
			val_MXitID = preferences_old.getString("mxitid", "");

			val_birthday = preferences_old.getString("birthday", "");
			val_gender = preferences_old.getInt("gender", 0);
			val_displayname = preferences_old.getString("displayname", "");

			LogUtils.d("values from settings dc:" + val_DC + " mxitid:" + val_LoginName + " ");

			// ## proceed if important fields are filled
			if (!TextUtils.isEmpty(val_DC) && !TextUtils.isEmpty(val_Password) && !TextUtils.isEmpty(val_LoginName)
					&& !TextUtils.isEmpty(val_SocketList) && !TextUtils.isEmpty(val_MXitID)
					&& !TextUtils.isEmpty(val_Clientkey))
			{

				LogUtils.d("upgrading with credentials dc:" + val_DC + " mxitid:"
						+ val_LoginName + " ");

				try
				{
					db.beginTransaction();

					// create new profile
					ContentValues profile_values = new ContentValues();
					profile_values.put("presence", 0);

					profile_values.put("birthdate", val_birthday);
					profile_values.put("display_name", val_displayname);
					profile_values.put("gender", val_gender);

					// The new profile's row id becomes the account's profile_id below.
					long profile_id = db.insert(Tables.PROFILES, null, profile_values);

					// create new account
					ContentValues account_values = new ContentValues();

					account_values.put("mxit_id", val_LoginName);
					account_values.put("password", String.valueOf(val_Password));
					account_values.put("distribution_code", val_DC);
					account_values.put("client_key", val_Clientkey);

					account_values.put("socket_connections", val_SocketList);
					account_values.put("profile_id", profile_id);

					account_values.put("is_generated", 0); // OTP flag off
					account_values.put("is_password_generated", 0); // generated password flag off

					long accountid = db.insert(Tables.ACCOUNTS, null, account_values);

					// create current account
					ContentValues current_account_values = new ContentValues();

					current_account_values.put("account_id", accountid);

					// This is an update with no where clause: it changes every row current_account
					// already holds and adds none if the table is empty.
					db.update(Tables.CURRENT_ACCOUNT, current_account_values, null, null);

					// if we get here we can commit to db, this is all we need
					db.setTransactionSuccessful();

					// ## set new settings - to show app icons after update ##
					SharedPreferences preferences_new = context.getSharedPreferences(val_MXitID, 0);
					// The new preferences file is named by the stored id value read above.
					preferences_new.edit().putBoolean("pref_show_apps", true).commit();

					// clear the old settings
					preferences_old.edit().clear().commit();

					// ## Analytic tracking
					AnalyticsUtils.trackEvent(context, "DB", "db.upgrade_6_4", "");

					upgrade = true;

				}
				catch (Exception e)
				{
					LogUtils.d("could not update db", e);
				}
				finally
				{

					db.endTransaction();

				}

			}
			else
			{
				LogUtils.d("no valid old settings found");
			}
		}
		else
		{
			LogUtils.d("no settings for MXiDefaultUser");
		}

		return upgrade;

	}

}
