/*
 * Defines the schema of a local SQLite database behind a content provider as static SQL strings
 * and content URIs. Each table class implements a matching column interface, so its column names
 * resolve without a prefix inside the class. The top-level table classes hold CREATE statements
 * and indexes, and most also have a qualify helper and Uri builders that append path segments to
 * CONTENT_URI. Many constants are fragments, such as projections, WHERE clauses, ORDER BY terms
 * and correlated sub-selects. They only parse inside a query that joins the tables or aliases they
 * name, such as profiles, contacts, current_account, tx_profile or rx_profile. Profiles.update and
 * Accounts.deleteAccount are the only members that call through a Context.
 */
package com.fenvevan.datamodel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

/**
 * Contract describing the tables and values that make up the user database
 */
public final class UserContract {
	/**
	 * URI scheme for accessing this provider
	 */
	public static final Uri BASE_URI = Uri.parse("content://com.fenvevan.android.user");

	/**
	 * Columns shared by recent selections
	 *
	 */
	public interface RecentsCol {
		/**
		 * id of the latest message
		 */
        String MESSAGE_ID = Messages.qualify(BaseColumns._ID) + " AS message_id";
        /**
         * Generic time of the latest activity selected
         */
		String MAX_TIMESTAMP = "MAX(" + MessagesCol.TIMESTAMP + ") AS " + MessagesCol.TIMESTAMP;
		/**
		 * The count of unread messages for the contact
		 */
		String UNREAD_MESSAGES_COUNT = Messages.UNREAD_COUNT_SUB_QUERY;
	}

    /**
     * Defines the columns for section headings
     */
    public static interface SectionHeadingCol {

        /**
         * Plain column names with no table prefix. None of the CREATE statements in this contract
         * declares them, so they only resolve against a source that provides columns with these
         * exact names.
         */
        String NAME = "name";
        String DISPLAY_MODE = "display_mode";
    }
    /**
     * Defines the columns for phone_book table
     */
    public static interface PhoneBookCol {
        /**
         * ID below adds this offset to phone_book._id, so a cursor built with that projection
         * returns shifted ids: row 42 reads as 1000042. PhoneBook.uriById subtracts the same
         * offset, so an id read from such a cursor has to go through uriById rather than being
         * appended to a URI directly.
         */
        public static final int ID_OFFSET = 1000000;
        /**
         * Unlike the other ID columns this is an arithmetic expression, aliased back to _id so
         * cursor code can still read it by BaseColumns._ID.
         */
        String ID = PhoneBook.TABLE_NAME + "." + BaseColumns._ID + " + " + ID_OFFSET + " AS " + BaseColumns._ID;
        String DISPLAY_NAME = "display_name";
        String VALUE = "value";
        String VALUE_TYPE = "value_type";
        String LOOKUP_KEY = "lookup";
        String DELETED = "deleted";
        String STATE = "state";

        /**
         * Codes stored in the state column. CREATE gives the column State.NONE as its default, so
         * a row inserted without a state reads as 0.
         */
        public interface State {
            public static final int NONE = 0;
            public static final int INVITED = 1;
            public static final int INVITE_FAILED  = 2;
        }

    }

    /**
     * Defines the columns for chat_cards table
     */
    public static interface ChatCardsCol {
        /**
         * Qualified with the table name and aliased back to _id, so the projection stays
         * unambiguous when chat_cards is joined with another table that also has an _id.
         */
        String ID = ChatCards.TABLE_NAME + "." + BaseColumns._ID + " AS " + BaseColumns._ID;
        String COMMAND = "command";
        String NAME = "name";
        String DESCRIPTION = "description";
        String HINT = "hint";
        String THUMBNAIL = "thumbnail";
        String EXPECT_PARAMS = "expect_params";
        String EXPECT_SEARCH = "expect_search";
        String LAST_USED = "last_used";
        String LAST_ADDED_TO_RECENTS = "last_added_to_recents";
    }

	/**
	 * Defines the table that stores phone book contacts
	 */
	public static final class PhoneBook extends BaseTable implements PhoneBookCol {
		static final String TABLE_NAME = "phone_book";
		public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();
        public static final String PATH = "phone_book";
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mxit.phone_book";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mxit.phone_book_contact";	
		/**
		 * Each array element is one statement. The index entry refers to the table, so the CREATE
		 * TABLE string has to stay first.
		 */
		static final String[] CREATE = { 
			"CREATE TABLE " + TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + DISPLAY_NAME + " TEXT,"
            + LOOKUP_KEY + " TEXT,"
            + VALUE_TYPE  + " INTEGER,"
            + VALUE + " TEXT,"
            + DELETED  + " INTEGER,"
            + STATE + " INTEGER DEFAULT " + State.NONE
            + ");",
			// Indices
			createIndex(TABLE_NAME, LOOKUP_KEY),
	    };

        /**
         * Reverses the ID projection offset before building the item URI: id 1000042 gives
         * phone_book/42. Passing a raw phone_book._id instead shifts the path the other way, for
         * example 42 becomes -999958.
         */
        public static Uri uriById(long id) { return CONTENT_URI.buildUpon().appendPath(String.valueOf(id - ID_OFFSET)).build(); }
	}

    /**
     * Defines the table that stores chat cards
     */
    public static final class ChatCards extends BaseTable implements ChatCardsCol {
        static final String TABLE_NAME = "chat_cards";
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();
        public static final String PATH = "chat_cards";
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mxit.chat_cards";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mxit.chat_cards";
        /**
         * The command column is indexed by the second statement, which depends on the table
         * existing and so follows it. The two TIMESTAMP columns hold whatever value the writer
         * stores.
         */
        static final String[] CREATE = {
                "CREATE TABLE " + TABLE_NAME + " ("
                        + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + COMMAND + " STRING,"
                        + NAME + " STRING,"
                        + DESCRIPTION + " STRING,"
                        + HINT + " STRING,"
                        + THUMBNAIL  + " STRING,"
                        + EXPECT_PARAMS  + " INTEGER,"
                        + EXPECT_SEARCH + " INTEGER,"
                        + LAST_USED + " TIMESTAMP,"
                        + LAST_ADDED_TO_RECENTS + " TIMESTAMP"
                        + ");",
                // Indices
                createIndex(TABLE_NAME, COMMAND),
        };
    }

    /**
     * Defines the table that stores user emoticons
     */
	public static final class Emoticons extends BaseTable implements EmoticonsCol {
		static final String TABLE_NAME = "emoticons";
		public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();
        public static final String PATH = "emoticons";
        public static final String CATEGORY_PATH = "category";
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mxit.emoticons";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mxit.emoticons";
		/**
		 * SORT_RECENT appends this cap as a LIMIT after its ORDER BY term. A caller passing
		 * SORT_RECENT as the sort order therefore gets at most 25 rows, ordered by last_used with
		 * the newest first.
		 */
		public static final int MAX_RECENT = 25;

		/**
		 * The table is followed by two indexes, one on code and one on category. Both need the
		 * table, so the array order matters.
		 */
		static final String[] CREATE = {
			"CREATE TABLE " + TABLE_NAME + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ CODE + " STRING,"
			+ NAME + " STRING,"
			+ FILENAME + " STRING,"
			+ EmoticonsCol.TYPE + " INTEGER,"
			+ EmoticonsCol.POSITION + " INTEGER,"
			+ CATEGORY + " STRING,"
			+ FRAME_COUNT_W + " INTEGER,"
			+ FRAME_COUNT_H + " INTEGER,"
			+ FRAME_TIME + " INTEGER,"
			+ EmoticonsCol.LAST_USED + " TIMESTAMP"
			+ ");",
			// Indices
			createIndex(TABLE_NAME, CODE),
			createIndex(TABLE_NAME, CATEGORY),
		};
        /**
         * Order by position by default
         */
        public static final String SORT = qualify(EmoticonsCol.POSITION) + " ASC";
        /**
         * Qualified _id aliased back to _id, for projections that join emoticons with another
         * table carrying its own _id.
         */
        public static final String ID = qualify(BaseColumns._ID) + " AS " + BaseColumns._ID;
        /**
         * One-argument form of BaseTable.qualify fixed to the emoticons table. SORT and ID above
         * call it while the class initialises, which works because static methods are usable
         * before static fields are set.
         */
        public static String qualify(String column) { return qualify(TABLE_NAME, column); }

        /**
         * Gives emoticons/<id> for a single row.
         */
        public static Uri uriById(long id) { return CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build(); }
        /**
         * Gives emoticons/category/<category>. appendPath percent-encodes the category, so a value
         * containing a slash stays one path segment.
         */
        public static Uri uriByCategory(String category) { return CONTENT_URI.buildUpon().appendPath(CATEGORY_PATH).appendPath(category).build(); }
		
		/**
		 * Order by last used, limit to {@link #MAX_RECENT}
		 */
		public static final String SORT_RECENT = qualify(LAST_USED) + " DESC LIMIT " + MAX_RECENT;
		
        private Emoticons() {}
	}

    /**
     * Defines the columns for emoticons table
     */
    public static interface EmoticonsCol {
        String CODE = "code";
        String NAME = "name";
        String FILENAME = "filename";
        String TYPE = "type";
        String POSITION = "position";
        String CATEGORY = "category";
        String FRAME_COUNT_W = "frame_count_w";
        String FRAME_COUNT_H = "frame_count_h";
        String FRAME_TIME = "frame_time";
        String LAST_USED = "last_used";
    }

    /**
     * Defines the table that stores make friends info per account
     */
    public static final class MakeFriendsInfo extends BaseTable implements MakeFriendsInfoCol {
        static final String TABLE_NAME = "make_friends_info";
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();
        public static final String PATH = "make_friends_info";
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mxit.make_friends_info";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mxit.make_friends_info";
        /**
         * Each row references an account through account_id; no index is created. The URI builder
         * below puts that account id, not the row _id, into the path.
         */
        static final String[] CREATE = {
                "CREATE TABLE " + TABLE_NAME + " ("
                        + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + ACCOUNT_ID + " INTEGER,"
                        + ABOUT_ME + " TEXT,"
                        + CHECKPOINT + " INTEGER,"
                        + foreignKey(ACCOUNT_ID, Accounts.TABLE_NAME)
                        + ");",
        };

        /**
         * qualify fixed to make_friends_info. uriByAccountId after it gives
         * make_friends_info/<accountId>.
         */
        public static final String qualify (String column) { return BaseTable.qualify(TABLE_NAME, column); }
        // -- Uris --
        public static Uri uriByAccountId(long accountId) { return CONTENT_URI.buildUpon().appendPath(String.valueOf(accountId)).build(); }
    }

    /**
     * Defines the columns for make_friends_info table
     */
    public static interface MakeFriendsInfoCol {
        String ID = MakeFriendsInfo.TABLE_NAME + "." + BaseColumns._ID + " AS " + BaseColumns._ID;
        String ACCOUNT_ID = "account_id";
        String ABOUT_ME = "about_me";
        String CHECKPOINT = "checkpoint";
    }

    /**
     * Per-account voice settings, linked to accounts by a foreign key. Every column except
     * account_id and ttl is TEXT, including ports and the expiry timestamp, so numeric-looking
     * values come back as strings.
     */
    public static final class VoipAccountInfo extends BaseTable implements VoipAccountInfoCol {
        static final String TABLE_NAME = "voip_account_info";
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();
        public static final String PATH = "voip_account_info";
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mxit.voip_account_info";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mxit.voip_account_info";
        static final String[] CREATE = {
                "CREATE TABLE " + TABLE_NAME + " ("
                        + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + ACCOUNT_ID + " INTEGER,"
                        + USER_ID + " TEXT,"
                        + DID + " TEXT,"
                        + VOICEMAIL_PIN + " TEXT,"
                        + VOICEMAIL_EMAIL + " TEXT,"
                        + DEVICE + " TEXT,"
                        + IMEI + " TEXT,"
                        + IMSI + " TEXT,"
                        + CLIENT_IP + " TEXT,"
                        + COUNTRY_CODE + " TEXT,"
                        + OS + " TEXT,"
                        + SIP_PASSWORD + " TEXT,"
                        + SIP_ADDRESS + " TEXT,"
                        + SIP_PORT + " TEXT,"
                        + TURN_PASSWORD + " TEXT,"
                        + TURN_ADDRESS + " TEXT,"
                        + TURN_PORT + " TEXT,"
                        + TTL + " INTEGER,"
                        + EXPIRY_TIMESTAMP + " TEXT,"
                        + VOIP_ACCOUNT_ID + " TEXT,"
                        + VOIP_ACCOUNT_VERSION + " TEXT,"
                        + foreignKey(ACCOUNT_ID, Accounts.TABLE_NAME)
                        + ");",
        };

        /**
         * qualify fixed to voip_account_info. As in MakeFriendsInfo, uriByAccountId puts the
         * account id in the path.
         */
        public static final String qualify (String column) { return BaseTable.qualify(TABLE_NAME, column); }
        // -- Uris --
        public static Uri uriByAccountId(long accountId) { return CONTENT_URI.buildUpon().appendPath(String.valueOf(accountId)).build(); }
    }

    /**
     * Defines the table that links group members to group contacts
     */
    public static final class Groups extends BaseTable implements GroupsCol {
        static final String TABLE_NAME = "groups";
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();
        public static final String PATH = "groups";
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mxit.groups";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mxit.groups";
        /**
         * Each row pairs a contacts row with a profiles row. Both foreign-key columns are indexed,
         * matching the two IN lookups that selectId performs.
         */
        static final String[] CREATE = {
                "CREATE TABLE " + TABLE_NAME + " ("
                        + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + CONTACT_ID + " INTEGER,"
                        + PROFILE_ID + " INTEGER,"
                        + foreignKey(CONTACT_ID, Contacts.TABLE_NAME) + ","
                        + foreignKey(PROFILE_ID, Profiles.TABLE_NAME)
                        + ");",
                // Indices
                createIndex(TABLE_NAME, CONTACT_ID),
                createIndex(TABLE_NAME, PROFILE_ID),
        };
        /**
         * Orders by row id. Under AUTOINCREMENT that id increases with each insert, so rows come
         * back in insertion order.
         */
        public static final String SORT = qualify(BaseColumns._ID) + " ASC";

        private Groups() {}

        /**
         * Package-private, unlike the public qualify of most other table classes. SORT, selectId
         * and whereId go through it.
         */
        static final String qualify(String column) { return BaseTable.qualify(TABLE_NAME, column); }

        // -- Select Statements --
        public static String selectId(String memberAddress, String contactAddress, long accountId) {
            // Nests two sub-selects. The first gives the profile ids whose address equals
            // memberAddress. The second gives the contact ids that Contacts.selectId returns for
            // contactAddress and accountId, which also requires the contact to be visible, so a
            // deleted or hidden group contact matches no group row. Both addresses are embedded as
            // quoted literals with single quotes doubled, so O'Neil becomes 'O''Neil'.
            return "SELECT " + qualify(BaseColumns._ID) + " FROM " + TABLE_NAME
                    + " WHERE " + qualify(PROFILE_ID) + " IN (" + Profiles.selectId(memberAddress) + ")"
                    + " AND " + qualify(CONTACT_ID) + " IN (" + Contacts.selectId(contactAddress, accountId) + ")";
        }

        /**
         * Turns selectId into groups._id IN (...), a WHERE clause that update or delete calls can
         * pass without selection arguments.
         */
        public static String whereId(String memberAddress, String contactAddress, long accountId) {
            return qualify(BaseColumns._ID) + " IN (" + selectId(memberAddress, contactAddress, accountId) + ")";
        }

        // -- Uris --
        public static Uri uriByContactId(long contactId) { return CONTENT_URI.buildUpon().appendPath(String.valueOf(contactId)).build(); }
        /**
         * Builds groups/<memberAddress>/contacts/<contactId>. appendPath encodes the address, so
         * an address containing a slash remains a single segment.
         */
        public static Uri uriByGroupMember(String memberAddress, long contactId) { return CONTENT_URI.buildUpon().appendPath(memberAddress).appendPath(Contacts.PATH).appendPath(String.valueOf(contactId)).build(); }
    }

    /**
     * Defines the columns for groups table
     */
    public static interface GroupsCol {
        String ID = Groups.TABLE_NAME + "." + BaseColumns._ID + " AS " + BaseColumns._ID;
        String CONTACT_ID = "contact_id";
        String PROFILE_ID = "profile_id";
    }

    /**
     * Defines the table that stores user profiles
     */
	public static final class Profiles extends BaseTable implements ProfilesCol {
		static final String TABLE_NAME = "profiles";
        static final String PATH_ACCOUNT = "account";
        public static final String PATH = "profiles";
        /** Path for this table **/
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();
        /** Datatype for listing results of this table **/
        public static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mxit.profile";
        /** Datatype of a row in this table **/
        public static String CONTENT_ITEM_TYPE =  ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mxit.profile";

        /**
		 * Maps attributes to profile column
		 */
		public static final Map<String, String> ATTR_TO_COL = Collections.unmodifiableMap(mapAttrToColumn());

        /**
         * Maps global attributes to profile column
         */
        public static final Map<String, String> GLOBAL_ATTR_TO_COL = Collections.unmodifiableMap(mapGlobalAttrToColumn());

        /**
         * Maps Private attributes to profile column
         */
        public static final Map<String, String> PRIVATE_ATTR_TO_COL = Collections.unmodifiableMap(mapPrivateAttrToColumn());

        /**
         * avatar_id, cover_image_id and display_name use COLLATE NOCASE, so equality and ordering
         * on them ignore ASCII case. The display_name index is declared with the same collation
         * because SQLite only uses an index for a comparison whose collation matches.
         */
        static final String[] CREATE = {
			"CREATE TABLE " + TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ADDRESS + " TEXT,"
            + CONTACT_TYPE + " INTEGER DEFAULT 0,"
            + PRESENCE + " INTEGER,"
            + PRESENCE_FLAGS + " INTEGER,"
            + MOOD + " INTEGER,"
            + AVATAR_ID + " TEXT COLLATE NOCASE,"
            + COVER_IMAGE_ID + " TEXT COLLATE NOCASE,"
            + STATUS + " TEXT,"
            + INVITE_STATUS + " TEXT,"
            + DISPLAY_NAME + " TEXT COLLATE NOCASE,"
            + FIRST_NAME + " TEXT,"
            + LAST_NAME + " TEXT,"
            + BIRTHDATE + " TEXT,"
            + ABOUT_ME + " TEXT,"
            + GENDER + " INTEGER,"
            + RELATIONSHIP + " INTEGER,"
            + LAST_ONLINE + " INTEGER,"
            + WHERE_AM_I + " TEXT,"
            + TITLE + " TEXT,"
            + COUNTRY + " TEXT,"
            + FLAGS + " INTEGER,"
            + EMAIL  + " TEXT,"
            + MOBILE_NUMBER + " TEXT,"
            + TYPING_STATE + " INTEGER,"
            + IS_REACHABLE + " INTEGER,"
            + LAST_MODIFIED + " TIMESTAMP, "
            + LAST_SEARCH_IDX + " INTEGER, "
            + LAST_FETCHED + " TIMESTAMP, "
            + ADDRESS_BOOK_NAME + " STRING, "
            + DELETED + " INTEGER, "
            + VOIP_DID + " STRING, "
            + VOIP_ENABLED + " INTEGER DEFAULT 0"
            + ");",
			// Indices
			createIndex(TABLE_NAME, ADDRESS),
			createIndex(TABLE_NAME, PRESENCE),
			createIndex(TABLE_NAME, DISPLAY_NAME + " COLLATE NOCASE"),
			createIndex(TABLE_NAME, LAST_MODIFIED),
		};
		/**
		 * One-argument qualify for profiles. NAME, selectId and whereId use it, and other classes
		 * call it to name profile columns in their joins.
		 */
		public static final String qualify(String column) {
			return qualify(TABLE_NAME, column);
		}

        /**
         * The first constant wraps six contact_type codes into an IN clause qualified with
         * profiles. NAME below picks the first non-null of four values. First, the nick name of a
         * current-account contact whose profile has this row's address, skipping matches with
         * contact_type 27. Second, display_name when this row's _id equals the id selected from
         * UserDatabase.Tables.CURRENT_ACCOUNT_JOIN_ACCOUNTS_PROFILES. Third, address_book_name.
         * Last, display_name. The outer query must include profiles under its own name.
         */
        static final String CONTACT_TYPE_IN_SERVICES =
                Profiles.qualify(ProfilesCol.CONTACT_TYPE) + " IN (8,12,13,9,26,24)";
        /**
         * Look up a contact name from a profile name
         */
        static final String NAME = "COALESCE((SELECT " + ContactsCol.NICK_NAME +
                " FROM " + Contacts.TABLE_NAME + " JOIN " + CurrentAccount.TABLE_NAME + " ON " +
                Contacts.qualify(ContactsCol.ACCOUNT_ID) + "=" + CurrentAccount.qualify(CurrentAccount.ACCOUNT_ID) +
                " JOIN " + TABLE_NAME + " AS inner_profiles ON " + ContactsCol.PROFILE_ID + "=" + qualify(BaseColumns._ID) +
                " WHERE " + qualify(ADDRESS) + "=inner_profiles." + ADDRESS + " AND inner_profiles." + CONTACT_TYPE + "<>27),"
                + "CASE WHEN " + qualify(BaseColumns._ID) + "=(SELECT " + qualify(BaseColumns._ID) + " FROM " + UserDatabase.Tables.CURRENT_ACCOUNT_JOIN_ACCOUNTS_PROFILES + ") THEN "
                + qualify(DISPLAY_NAME) + " ELSE NULL END," + ADDRESS_BOOK_NAME
                + "," + DISPLAY_NAME + ") AS " + ContactsCol.CONTACT_NAME;

        /**
         * Sender name for a message row: the nick name from the contacts row whose profile_id
         * equals messages.tx_profile_id, otherwise tx_profile.display_name. The query must select
         * from messages and join profiles under the alias tx_profile. If several contacts share
         * that profile, the scalar sub-select uses the first row SQLite returns.
         */
        static final String TX_NAME = "COALESCE((SELECT " + Contacts.qualify(ContactsCol.NICK_NAME) + " FROM "
                                               + Contacts.TABLE_NAME + " WHERE " + Contacts.qualify(ContactsCol.PROFILE_ID) + "="
                                               + Messages.qualify(MessagesCol.TX_PROFILE_ID) + ")," + Messages.TxProfile.qualify(DISPLAY_NAME) + ") AS " + ContactsCol.CONTACT_TX_NAME;
        /**
         * Same lookup as TX_NAME for the receiving side, using rx_profile_id and the rx_profile
         * alias, and aliased contact_rx_name.
         */
        static final String RX_NAME = "COALESCE((SELECT " + Contacts.qualify(ContactsCol.NICK_NAME)+" FROM "
                + Contacts.TABLE_NAME + " WHERE " + Contacts.qualify(ContactsCol.PROFILE_ID) + "="
                + Messages.qualify(MessagesCol.RX_PROFILE_ID) + ")," + Messages.RxProfile.qualify(DISPLAY_NAME) + ") AS " + ContactsCol.CONTACT_RX_NAME;

        /**
         * Parameterised form: bind the address to the single ?. selectId instead embeds the
         * address as a literal.
         */
        static final String SELECT_ID_FROM_ADDR = "SELECT "+BaseColumns._ID+" FROM "+TABLE_NAME+" WHERE "+ADDRESS+"=?";
        
        private Profiles() {}		
		
		// -- Uris --
		public static Uri buildProfileUri(String address) { return CONTENT_URI.buildUpon().appendPath(address).build(); }
        /**
         * Builds profiles/account/<accountId>. The fixed account segment separates it from
         * buildProfileUri's profiles/<address> form.
         */
        public static Uri buildAccountUri(long accountId) { return CONTENT_URI.buildUpon().appendPath(PATH_ACCOUNT).appendPath(String.valueOf(accountId)).build(); }

		// -- Select Statements --
		public static String selectId(String address) {
			// Embeds the address as a quoted SQL literal, doubling each single quote so the value
			// stays one literal: a'b becomes 'a''b'. String.valueOf turns a null address into the
			// text null, so the clause then matches a stored address 'null' rather than SQL NULL.
			return "SELECT "+qualify(BaseColumns._ID)+" FROM "+TABLE_NAME+" WHERE "+qualify(ADDRESS)+"='"+String.valueOf(address).replace("'", "''")+"'";
		}
		/**
		 * Returns a WHERE clause in the form:
		 * <pre>profiles._id=(SELECT profiles._id FROM profiles WHERE profiles.address='...')</pre>
		 */
		public static String whereId(String address) {
			// Uses = rather than IN. If several profiles share the address, the scalar sub-select
			// compares against only the first id SQLite returns.
			return qualify(BaseColumns._ID)+"=("+selectId(address)+")";
		}

		/**
		 * @param context
		 * @param address the address of the profile to be updated
		 * @param key one of the attributes listed in {@link ProfilesCol}
		 * @param value a string, int or long to be updated
		 * @return the number of rows updated
		 */
		public static int update(Context context, String address, String key, Object value) {
			// Holds a single key. The typed put calls keep a String, Integer or Long as the
			// provider receives it.
			ContentValues values = new ContentValues();
			if (value instanceof String) {
				values.put(key, (String)value);
			}
			else if (value instanceof Integer) {
				values.put(key, (Integer)value);
			}
			else if (value instanceof Long) {
				values.put(key, (Long)value);
			}
			// Any other value type, null included, matches none of the branches above. values then
			// stays empty and the update is still sent to profiles/<address>. The address in the
			// URI is the only filter passed, and the count comes straight from
			// ContentResolver.update.
			Uri uri = Profiles.buildProfileUri(address);
			return context.getContentResolver().update(uri, values, null, null);
		}

        /**
         * Create the mapping for global attribute to column
         * @return The map for attributes to columns for global
         */
        private static Map<String, String> mapGlobalAttrToColumn() {
            // Keys are attribute names and values are ProfilesCol columns; for example, lastseen
            // maps to last_online and fullname to display_name. Hashtable rejects null keys and
            // values, and every entry here is a non-null constant.
            Map<String, String> map = new Hashtable<>();
            map.put("birthdate", BIRTHDATE);
            map.put("gender", GENDER);
            map.put("fullname", DISPLAY_NAME);
            map.put("firstname", FIRST_NAME);
            map.put("lastseen", LAST_ONLINE);
            map.put("lastname", LAST_NAME);
            map.put("statusmsg", STATUS);
            map.put("avatarid", AVATAR_ID);
            map.put("coverimageid", COVER_IMAGE_ID);
            map.put("whereami", WHERE_AM_I);
            map.put("relationship", RELATIONSHIP);
            map.put("aboutme", ABOUT_ME);
            map.put("isreachable", IS_REACHABLE);
            map.put("lastmodified", LAST_MODIFIED);
            map.put("voipdid", VOIP_DID);
            map.put("voip", VOIP_ENABLED);
            return map;
        }

        /**
         * Create the mapping for private attribute to column
         * @return The map for attributes to columns for private
         */
        private static Map<String, String> mapPrivateAttrToColumn() {
            // The three attributes kept apart from the global set. ATTR_TO_COL merges both sets.
            Map<String, String> map = new Hashtable<>();
            map.put("mobilenumber", MOBILE_NUMBER);
            map.put("email", EMAIL);
            map.put("flags", FLAGS);
            return map;
        }

        /**
         * Create the mapping for attribute to column
         * @return The map for attributes to columns
         */
        private static Map<String, String> mapAttrToColumn() {
            // Builds fresh copies of both maps instead of reading the static fields. ATTR_TO_COL
            // is declared before GLOBAL_ATTR_TO_COL and PRIVATE_ATTR_TO_COL, so those fields are
            // still null when it is built. Private entries are added second and would win on a
            // duplicate key; the two key sets shown do not overlap.
            Map<String, String> map = new Hashtable<>();
            map.putAll(mapGlobalAttrToColumn());
            map.putAll(mapPrivateAttrToColumn());
            return map;
        }

	}

    /**
     * Defines the columns for profiles table
     */
    public static interface ProfilesCol {
        String ID = Profiles.TABLE_NAME + "." + BaseColumns._ID + " AS " + BaseColumns._ID;
        String ADDRESS = "address";
        String CONTACT_TYPE = "contact_type";
        String PRESENCE = "presence";
        String PRESENCE_FLAGS = "presence_flags";
        String MOOD = "mood";
        String AVATAR_ID = "avatar_id";
        String COVER_IMAGE_ID = "cover_image_id";
        String STATUS = "status";
        String INVITE_STATUS = "invite_status";
        String DISPLAY_NAME = "display_name";
        String DEFAULT_DISPLAY_NAME = "default_display_name";
        String FIRST_NAME = "first_name";
        String LAST_NAME = "last_name";
        String BIRTHDATE = "birthdate";
        String ABOUT_ME = "about_me";
        String GENDER = "gender";
        String RELATIONSHIP = "relationship";
        String LAST_ONLINE = "last_online";
        String WHERE_AM_I = "whereami";
        String TITLE = "title";
        String COUNTRY = "country";
        String FLAGS = "flags";
        String EMAIL = "email";
        String MOBILE_NUMBER = "mobile_number";
        String TYPING_STATE = "typing_state";
        String IS_REACHABLE = "is_reachable";
        String LAST_MODIFIED = "last_modified";
        String LAST_SEARCH_IDX = "last_search_idx";
        String LAST_FETCHED = "last_fetched";
        String ADDRESS_BOOK_NAME = "address_book_name";
        String DELETED = "deleted";
        String VOIP_DID = "voip_did";
        String VOIP_ENABLED = "voip_enabled";
    }

    /**
     * Defines the table that stores user accounts
     */
	public static final class Accounts extends BaseTable implements AccountsCol {
		static final String TABLE_NAME = "accounts";
        /** Path for this table **/
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();
        public static final String PATH = "accounts";
        /** Datatype for listing results of this table **/
        public static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mxit.account";
        /** Datatype of a row in this table **/
		public static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mxit.account";
		/**
		 * Links each account to a profile through profile_id. The index on profile_id is created
		 * after the table it belongs to.
		 */
		static final String[] CREATE = { 
			"CREATE TABLE " + TABLE_NAME + " ("
            +BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
            +PROFILE_ID+" INTEGER,"
            +MXIT_ID+" TEXT,"
            +PASSWORD+" TEXT,"
			+DISTRIBUTION_CODE+" TEXT,"
            +CLIENT_KEY+" TEXT,"
            +SOCKET_CONNECTIONS+" TEXT,"
            +LAST_ROSTER_UPDATE+" INTEGER,"
            +LAST_PROFILE_UPDATE+" INTEGER,"
            +IS_GENERATED+" INTEGER,"
            +OTP+" TEXT,"
            +OFFLINE_ERR_STATE+" TEXT,"
            +OFFLINE_ERR_MESSAGE+" TEXT,"
            +SESSION_STATE+" TEXT,"
            +RES_URL+" TEXT,"
            +DOTBOT_URL+" TEXT,"
            +IS_PASSWORD_GENERATED+" INTEGER,"
            +VOIP_URL+" TEXT,"
            +foreignKey(PROFILE_ID, Profiles.TABLE_NAME)+""
            + ");",
			// Indices
			createIndex(TABLE_NAME, PROFILE_ID)
		};
        /** Qualify the given column with the table name **/
        public static final String qualify(String column) { return qualify(TABLE_NAME, column); }
        /**
         * For each accounts row, compares its _id with current_account.account_id, giving 1 for
         * the current account and 0 for others. While account_id is NULL, as in current_account's
         * default row, the result is NULL. There is no FROM clause, so the outer query must join
         * current_account.
         */
        public static final String SELECT_IS_CURRENT = "("
            +"SELECT "+ qualify(BaseColumns._ID) + "=" + CurrentAccount.qualify(CurrentAccount.ACCOUNT_ID)
        +") AS "+IS_CURRENT;
        /**
         * Qualified _id aliased back to _id; CurrentAccountCol reuses it.
         */
        public static final String ID = qualify(BaseColumns._ID)+" AS "+BaseColumns._ID;

        public static Uri buildAccountUri(long accountId) { return CONTENT_URI.buildUpon().appendPath(String.valueOf(accountId)).build(); }
        /**
         * Builds accounts/<id> for one account and accounts/<id>/messages for its messages.
         */
        public static Uri buildMessagesUri(long accountId) { return CONTENT_URI.buildUpon().appendPath(String.valueOf(accountId)).appendPath(Messages.PATH).build(); }

        /**
         * Deletes through the per-account URI and returns whatever count BaseTable.delete reports
         * for it.
         */
        public static int deleteAccount(Context context, long accountId) {
            Uri uri = buildAccountUri(accountId);
            return BaseTable.delete(uri, context);
        }

		private Accounts() {}
	}

    /**
     * Defines the current account
     */
	public static final class CurrentAccount extends BaseTable implements CurrentAccountCol {
		static final String TABLE_NAME = "current_account";
		public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();
		public static final String PATH = "current_account";

        public static final String PATH_USER = "user";
		/**
		 * Builds current_account/user, a second URI under the same table path.
		 */
		public static final Uri CONTENT_USER_URI = CONTENT_URI.buildUpon().appendPath(PATH_USER).build();
        /** Datatype for listing results of this table **/
        public static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mxit.current_account";
        /** Datatype of a row in this table **/
		public static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mxit.current_account";
		/**
		 * Creation also inserts one row with a NULL account_id, so readers such as
		 * Timeline.SELECTION's (select account_id from current_account) find a row before any
		 * account is chosen. With no _id given, REPLACE acts as a plain insert and the
		 * autoincrement key starts at 1.
		 */
		static final String[] CREATE = { 
			"CREATE TABLE " + TABLE_NAME + " ("
            +BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ACCOUNT_ID + " INTEGER,"
            +foreignKey(ACCOUNT_ID, Accounts.TABLE_NAME)+""
            + ");",
            // Add default row
            "REPLACE INTO "+TABLE_NAME+" ("+ACCOUNT_ID+") VALUES (NULL);",
		};

        /** Qualify the given column with the table name **/
		public static String qualify(String column) { return qualify(TABLE_NAME, column); }
        private CurrentAccount() {}
	}

	/**
	 * Defines the table that stores contacts
	 */
	public static class Contacts extends BaseTable implements ContactsCol {
        public static final String PATH = "contacts";
        /** Path for listing recent contacts **/
        public static final String PATH_RECENTS = "recents";
		/** Path for listing contacts with their last activity **/
		public static final String PATH_LAST_ACTIVITY = "last_activity";
		/** Path for listing contacts with unread chats **/
		public static final String PATH_UNREAD = "unread";

		/**
		 * Same sub_type test as SELECTION_GET_SUBSCRIPTIONS_RESPONSE, written without a table
		 * prefix.
		 */
		public static final String IS_INVITE = SUB_TYPE + "=65";

		/**
		 * Qualified with contacts, because profiles also has a deleted column. SELECTION_VISIBLE
		 * joins this test with the not-deleted one. The DEFAULT 0 values in CREATE make new rows
		 * count as visible without an extra write.
		 */
		public static final String SELECTION_NOT_HIDDEN = qualify(HIDDEN) + "=0";
        /** Show only contacts that have not been deleted **/
		public static final String SELECTION_NOT_DELETED = qualify(DELETED) + "=0";
        /** Show only visible contacts **/
		public static final String SELECTION_VISIBLE = SELECTION_NOT_DELETED + " AND " + SELECTION_NOT_HIDDEN;
        /** Show only deleted contacts **/
		public static final String SELECTION_DELETED = qualify(DELETED) + "=1";

		/**
		 * Unqualified test that matches rows with keep_in_recents set to 1, the value
		 * createRecentsUpdateTrigger writes.
		 */
		public static final String SELECTION_IN_RECENTS = KEEP_IN_RECENTS + "=1";

		/**
		 * Two sub_type codes run through this class: 83 marks suggestions and 65 invites, as
		 * SELECTION_SUGGESTED and SELECTION_INVITES show. SORT, getName and
		 * getConnectionsSortString also treat 83 specially.
		 */
		public static final String SELECTION_MATCH_ADDRESS_BOOK_RESPONSE = SUB_TYPE + "=83";
		public static final String SELECTION_GET_SUBSCRIPTIONS_RESPONSE = SUB_TYPE + "=65";

		/**
		 * Matches rows with neither code. A NULL sub_type makes NOT IN yield NULL, so such rows
		 * are excluded as well.
		 */
		public static final String SELECTION_CONTACTS = SUB_TYPE +" NOT IN(65,83)";
        /** All connection requests **/
		public static final String SELECTION_VIEWED_CONNECTIONS = getConnectionsSelection(false, true);
        /** Connection requests that have not been viewed **/
        public static final String SELECTION_UNVIEWED_CONNECTIONS = getConnectionsSelection(false, false);
		/**
		 * getConnectionsSelection(true, true) yields sub_type NOT IN (65,83), the same rows as
		 * SELECTION_CONTACTS. SELECTION_VIEWED_CONNECTIONS adds no viewed test at all, so it
		 * covers every invite and suggestion.
		 */
		public static final String SELECTION_NOT_CONNECTIONS = getConnectionsSelection(true, true);

        /**
         * Invites to you from other MXitters
         */
		public static final String SELECTION_INVITES = SELECTION_GET_SUBSCRIPTIONS_RESPONSE;
        /**
         * Suggested MXitters from your address book
         */
		public static final String SELECTION_SUGGESTED = SELECTION_MATCH_ADDRESS_BOOK_RESPONSE;

		/**
		 * A string constant initialised from a literal, so Java inlines it. The selections above
		 * that call qualify therefore already see contacts, even though they are declared earlier.
		 */
		static final String TABLE_NAME = "contacts";
		public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();
		public static final Uri CONTENT_RECENTS_URI = CONTENT_URI.buildUpon().appendPath(Contacts.PATH_RECENTS).build();
		/**
		 * Built on BASE_URI rather than CONTENT_URI, so the path is a top-level last_activity and
		 * not contacts/last_activity. uriLastActivityByAccount extends it.
		 */
		public static final Uri CONTENT_LAST_ACTIVITY_URI = BASE_URI.buildUpon().appendPath(PATH_LAST_ACTIVITY).build();

		public static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mxit.contact";
		public static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mxit.contact";
		
		/**
		 * The nick name is stored in a column literally named name, with NOCASE and a matching
		 * NOCASE index. Deleted, hidden, viewed, invite_msg_added and muted default to 0, so
		 * SELECTION_VISIBLE and the unviewed selections include new rows without extra writes.
		 */
		static final String[] CREATE = { 
			"CREATE TABLE " + TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ACCOUNT_ID + " INTEGER,"
            + PROFILE_ID+" INTEGER,"
            + GROUP + " TEXT,"
            + NICK_NAME + " TEXT COLLATE NOCASE,"
            + FLAGS + " LONG,"
            + SUB_TYPE + " CHAR,"
            + LAST_INTERACTION_TIME + " INTEGER,"
			+ LAST_UNSENT_MESSAGE + " TEXT,"
			+ MESSAGE_INDEX_VISIBLE + " INTEGER,"
			+ MESSAGE_TOP + " INTEGER,"
            + KEEP_IN_RECENTS + " INTEGER,"
            + DELETED + " INTEGER DEFAULT 0,"
            + HIDDEN + " INTEGER DEFAULT 0,"
            + VIEWED + " INTEGER DEFAULT 0,"
            + INVITE_MSG_ADDED + " INTEGER DEFAULT 0,"
            + MUTED + " INTEGER DEFAULT 0,"
            + foreignKey(ACCOUNT_ID, Accounts.TABLE_NAME)+","                        
            + foreignKey(PROFILE_ID, Profiles.TABLE_NAME)+""                        
            + ");",
                    
            createIndex(TABLE_NAME, ACCOUNT_ID),  
            createIndex(TABLE_NAME, PROFILE_ID),
            createIndex(TABLE_NAME, NICK_NAME + " COLLATE NOCASE"),
            createIndex(TABLE_NAME, "sub_type" ),
            createIndex(TABLE_NAME, KEEP_IN_RECENTS )
		};

        /**
		 * Qualify the given column with the table name
		 */
		public static final String qualify(String column) {
			return BaseTable.qualify(TABLE_NAME, column);
		}
		
		/**
		 * ID keeps contacts._id readable as _id in joined projections. SORT below takes the first
		 * matching WHEN, so an online suggestion (sub_type 83) gets 1003, not 1. The ranks are
		 * online 1, reachable 2, other 3, offline 1000, the three quoted codes 1002, unviewed
		 * suggestion 1003 and viewed suggestion 1004. Ties sort by contact_name ignoring case. The
		 * query must join profiles and project contact_name.
		 */
		public static String ID = qualify(BaseColumns._ID) + " AS " + BaseColumns._ID;
		
		/**
		 * Sort online contacts first, then reachable and other contacts,
		 * offline contacts, pending sub types and suggestions last,
		 * then alphabetical by name
		 */
		public static final String SORT =
			"CASE " +
            " WHEN " + qualify(SUB_TYPE) + " IN ('68','82','80') THEN 1002" +
            // Suggestion not yet viewed
			" WHEN (" + qualify(SUB_TYPE) + "=83 AND " + qualify(VIEWED) + "= 0) THEN 1003" +
            // Suggestion already viewed
			" WHEN (" + qualify(SUB_TYPE) + "=83 AND " + qualify(VIEWED) + "!= 0) THEN 1004" +
			// Online
			" WHEN " + Profiles.qualify(Profiles.PRESENCE) + " IN (1,2,4) THEN 1" +
			// Reachable
			" WHEN " + Profiles.qualify(Profiles.IS_REACHABLE) + "= 1 THEN 2" +
			// Offline
			" WHEN " + Profiles.qualify(Profiles.PRESENCE) + "=0 THEN 1000" +
			" ELSE 3" +
			" END ASC"
            + ", " + CONTACT_NAME + " COLLATE NOCASE ASC"
        ;

		/**
		 * Sort by most recent interaction first
		 */
		public static final String RECENTS_SORT = qualify(LAST_INTERACTION_TIME) + " DESC";
		/**
		 * Groups by contacts._id, so a recents query that joins a table with several rows per
		 * contact returns one row per contact.
		 */
		public static final String RECENTS_GROUP_BY = qualify(BaseColumns._ID);

        /**
         * Alias holder for profiles joined under the name contacts_profile; it declares no table
         * of its own. RECENT_NAME qualifies profile columns with this alias, so a query using
         * RECENT_NAME has to join profiles AS contacts_profile.
         */
        public static final class Profile extends BaseTable implements ProfilesCol {
            static final String TABLE_NAME ="contacts_profile";

            public static final String qualify(String column) {
                return BaseTable.qualify(TABLE_NAME, column);
            }
        }
		/**
		 * Look up the visible name of the contact from its nick name or its profile
		 */
		public static final String NAME = getName(Profiles.TABLE_NAME);
		/**
		 * NAME reads profile columns from profiles and RECENT_NAME from contacts_profile. Both
		 * take sub_type and the nick name from contacts.
		 */
		public static final String RECENT_NAME = getName(Profile.TABLE_NAME);

		/**
		 * Takes two parameters in order: account id, then address. address has no prefix and
		 * resolves against profiles, since contacts has no address column.
		 */
		static final String SELECT_ID_FROM_ADDR =
			"SELECT " + qualify(BaseColumns._ID)
  		  + " FROM " + TABLE_NAME
		  + " JOIN " + Profiles.TABLE_NAME + " ON " + qualify(PROFILE_ID) + "=" + Profiles.qualify(BaseColumns._ID)
		  + " WHERE " + qualify(ACCOUNT_ID) + "=? AND " + Profiles.ADDRESS + "=?";

        /**
         * Literal form used by Groups.selectId. It joins profiles for the address and accounts for
         * the account, so a contact whose account row is missing is not returned. Deleted or
         * hidden contacts are excluded through SELECTION_VISIBLE. Example: selectId("ann", 3)
         * filters profiles.address='ann' AND contacts.account_id=3 plus the visibility test.
         */
        public static String selectId(String address, long accountId) {
            return "SELECT "+qualify(BaseColumns._ID)+" FROM "+Contacts.TABLE_NAME+""
		  	+ " JOIN " + Profiles.TABLE_NAME + " ON " + qualify(PROFILE_ID) + "=" + Profiles.qualify(BaseColumns._ID)
		  	+ " JOIN " + Accounts.TABLE_NAME + " ON " + qualify(ACCOUNT_ID) + "=" + Accounts.qualify(BaseColumns._ID)
			+ " WHERE "+Profiles.qualify(Profiles.ADDRESS)+"='"+ String.valueOf(address).replace("'", "''")+"' AND "
            + qualify(ACCOUNT_ID) + "=" + accountId + " AND "
            + SELECTION_VISIBLE;
		}

		/**
		 * CASE order matters. A profile with contact_type 27 shows its display_name whatever the
		 * sub_type. A suggestion (sub_type 83) then shows the address-book name, falling back to
		 * display_name when that is NULL. Any other contact shows its nick name, even a NULL one.
		 * Example: sub_type 83 with a NULL address_book_name and display_name Sam yields Sam.
		 */
		private static String getName(String profileTable) {
			return "CASE"
			  + " WHEN " + BaseTable.qualify(profileTable, ProfilesCol.CONTACT_TYPE) + "=27"
              + " THEN " + BaseTable.qualify(profileTable, ProfilesCol.DISPLAY_NAME)
			  + " WHEN " + qualify(SUB_TYPE) + "=83"
			  + " THEN COALESCE("+BaseTable.qualify(profileTable, ProfilesCol.ADDRESS_BOOK_NAME)
              						+","+BaseTable.qualify(profileTable, ProfilesCol.DISPLAY_NAME)+")"
              + " ELSE " + qualify(Contacts.NICK_NAME)
			  + " END AS " + ContactsCol.CONTACT_NAME+"";
		}

		/**
		 * Projects a constant, so viewTypeColumn(2) gives 2 AS view_type and every row of that
		 * select carries the same view_type value.
		 */
		public static String viewTypeColumn(int viewType) { return viewType + " AS " + VIEW_TYPE; }
		
		/**
		 * Adds the limit as an extra segment, so 20 gives contacts/recents/20.
		 */
		public static Uri buildLimitUri(int limit) { return CONTENT_RECENTS_URI.buildUpon().appendPath(String.valueOf(limit)).build(); }
		public static Uri uriUnread() { return CONTENT_URI.buildUpon().appendPath(PATH_UNREAD).build(); }
        /** Content URI to list all conversations from specified account **/
        public static Uri uriByAccount(long accountId) { return CONTENT_URI.buildUpon().appendPath(Accounts.PATH).appendPath(String.valueOf(accountId)).build(); }
        /** Content URI to list all conversations between specified account and given address**/
        public static Uri uriByAddress(String address, long accountId) { return CONTENT_URI.buildUpon().appendPath(address).appendPath(Accounts.PATH).appendPath(String.valueOf(accountId)).build(); }
		/** Content URI to list all conversations and their last messages from specified account **/
		public static Uri uriLastActivityByAccount(long accountId) { return CONTENT_LAST_ACTIVITY_URI.buildUpon().appendPath(Accounts.PATH).appendPath(String.valueOf(accountId)).build(); }

        private Contacts() {}

		/**
		 * Ranks the connections list. A contact gets 1003 when it is an unviewed suggestion or its
		 * profile address is in unseen, 1004 when it is a viewed suggestion, and 3 otherwise; ties
		 * sort by contact_name ignoring case. AND binds tighter than OR, so a viewed suggestion
		 * whose address is in unseen still gets 1003. Both 1003 and 1004 sort after 3.
		 */
		public static String getConnectionsSortString(HashSet<String> unseen) {
			
			// address has no prefix, so the query must join profiles.
			String invites = " WHEN (" + qualify(SUB_TYPE) + "=83 AND " + qualify(VIEWED) + "= 0 OR " + Profiles.ADDRESS + " IN " + getUnseenList(unseen) + ") THEN 1003";

			String viewed = " WHEN (" + qualify(SUB_TYPE) + "=83 AND " + qualify(VIEWED) + "!= 0) THEN 1004";
		    
        	return  "CASE " + invites + viewed
        	          	+ " ELSE 3" +
                        " END ASC" +
        	                ", " + CONTACT_NAME + " COLLATE NOCASE ASC";           
        }
		   
		/**
		 * Builds a quoted, comma-separated SQL list in the set's iteration order: {a, b'c} gives (
		 * 'a', 'b''c' ). Null or empty entries are skipped, and if every entry is skipped the
		 * parentheses hold nothing. A null or empty set instead gets one placeholder literal, so
		 * the IN list still has a value.
		 */
		private static String getUnseenList(HashSet<String> unseen) {
			    StringBuilder sb = new StringBuilder();
			    sb.append("( ");
			    if(unseen != null && unseen.size() > 0 ){
			    	int itemCount = 0; 
				    for(String user : unseen){
				    	if(!TextUtils.isEmpty(user)){
					    	sb.append((itemCount > 0 ? ", " : "" ) + "'"+ user.replace("'", "''") +"'");
					    	itemCount++;
				    	}
				    }
			    }else{
			    	sb.append("'NOTHINGWILLMATCHTHIS'");
			    }
			    sb.append(" )");
			    
			    return sb.toString();
			      
			}

		/**
		 * @param not should be <code>true</code> to select contacts not in the given subtypes
		 */
		private static final String getConnectionsSelection(boolean not, boolean viewed) {
			// Example: (false, false) gives sub_type IN (65,83) AND viewed = 0, and (true, true)
			// gives sub_type NOT IN (65,83). Passing viewed as true adds no viewed condition.
			StringBuilder sb = new StringBuilder();
			
			sb.append(SUB_TYPE);
			sb.append(not ? " NOT " : "");
			sb.append(" IN (");
			sb.append(65);
			sb.append(",");
			sb.append(83);
			sb.append(")");
			sb.append(!viewed ? (" AND "  + VIEWED + " = 0") : "");
			
			return sb.toString();
		}
	}

    /**
     * Defines the columns for contacts table
     */
    public static interface ContactsCol {
        String ACCOUNT_ID = "account_id";
        String PROFILE_ID = "profile_id";
        String GROUP = "contact_group";
        String NICK_NAME = "name";
        String CONTACT_NAME = "contact_name";
        String CONTACT_TX_NAME = "contact_tx_name";
        String CONTACT_RX_NAME = "contact_rx_name";
        String FLAGS = "flags";
        String SUB_TYPE = "sub_type";
        String LAST_INTERACTION_TIME = "last_interaction_time";
        String LAST_UNSENT_MESSAGE = "last_unsent_message";
        String MESSAGE_INDEX_VISIBLE = "message_index_visible";
        String MESSAGE_TOP = "message_top";
        String KEEP_IN_RECENTS = "keep_in_recents";
        String DELETED = "deleted";
        String HIDDEN = "hidden";
        String VIEWED = "viewed";
        String INVITE_MSG_ADDED = "invite_msg_added";
        String MUTED = "muted";
        String VIEW_TYPE = "view_type";
    }

	/**
	 * Defines the table that stores message histories
	 */
	public static final class Messages extends BaseTable implements MessagesCol {
		static final String TABLE_NAME = "messages";
		public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();
		/**
		 * Builds messages/contacts. Both buildMessagesForContactUri forms extend this path with
		 * the contact address.
		 */
		public static final Uri CONTENT_CONTACTS_URI = CONTENT_URI.buildUpon().appendPath(Contacts.PATH).build();
        public static final String PATH = "messages";
        /** Datatype for listing results of this table **/
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mxit.message";
        /** Datatype of a row in this table **/
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mxit.message";

		/**
		 * Foreign keys point to contacts and twice to profiles, once for the sender and once for
		 * the receiver. The two-column index on is_viewed and is_sent covers the pair of columns
		 * SELECTION_UNREAD filters on.
		 */
		static final String[] CREATE = {
			"CREATE TABLE " + TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + CONTACT_ID + " INTEGER,"
			+ TIMESTAMP + " INTEGER,"
			+ FLAGS + " INTEGER,"
			+ DELIVERY_ID + " STRING,"
			+ IS_SENT + " INTEGER,"
			+ IS_VIEWED + " INTEGER,"
			+ STATE + " INTEGER,"
			+ SUBSYSTEM + " INTEGER,"
			+ PACKET_TYPE + " INTEGER,"
			+ PAYLOAD + " TEXT,"
			+ META_DATA + " TEXT,"
			+ FILE_CATEGORY + " INTEGER,"
			+ PARSED + " BLOB,"
            + TX_PROFILE_ID + " INTEGER,"
            + RX_PROFILE_ID + " INTEGER,"
            + MESSAGE_EVENT_STATE + " INTEGER,"
            + foreignKey(CONTACT_ID, Contacts.TABLE_NAME)+","
            + foreignKey(TX_PROFILE_ID, Profiles.TABLE_NAME)+","
            + foreignKey(RX_PROFILE_ID, Profiles.TABLE_NAME)+""
            + ");",
            
            createIndex(TABLE_NAME, CONTACT_ID),
            createIndex(TABLE_NAME, TX_PROFILE_ID),
            createIndex(TABLE_NAME, RX_PROFILE_ID),
            createIndex(TABLE_NAME, DELIVERY_ID),
            createIndex(TABLE_NAME, TIMESTAMP),
            createIndex(TABLE_NAME, FILE_CATEGORY),
            createIndex(TABLE_NAME, IS_VIEWED, IS_SENT),
		};        
		
		/**
		 * Alias holder for profiles joined as tx_profile, read by Profiles.TX_NAME; it declares no
		 * table.
		 */
		public static final class TxProfile extends BaseTable implements ProfilesCol {
			static final String TABLE_NAME ="tx_profile";

			public static final String qualify(String column) {
				return BaseTable.qualify(TABLE_NAME, column);
			}			
		}	
		
		/**
		 * Alias holder for profiles joined as rx_profile, read by Profiles.RX_NAME.
		 */
		public static final class RxProfile extends BaseTable implements ProfilesCol {
            static final String TABLE_NAME ="rx_profile";

			public static final String qualify(String column) {
				return BaseTable.qualify(TABLE_NAME, column);
			}			
		}	

		/**
		 * Counts the selected rows as the number of unread messages
		 */
		static final String UNREAD_COUNT =
			"COUNT(*) AS " + UNREAD_MESSAGE_COUNT;

		/**
		 * Matches received rows (is_sent 0) not yet viewed. UNREAD_COUNT_SUB_QUERY below reuses
		 * it, correlated on contacts._id, so its outer query must have contacts in scope.
		 * RecentsCol exposes that sub-query as its unread count.
		 */
		public static final String SELECTION_UNREAD = qualify(IS_VIEWED) + "=0 AND " + qualify(IS_SENT) + "=0";

		/**
		 * Sub-query that counts the unread messages received in the contact's conversation
		 */
		static final String UNREAD_COUNT_SUB_QUERY =
				"(SELECT count (*) FROM "+ TABLE_NAME +" WHERE "+qualify(CONTACT_ID)+"="+Contacts.qualify(BaseColumns._ID)+" AND " + SELECTION_UNREAD + ") AS " + UNREAD_MESSAGE_COUNT;

		/**
		 * Sort by oldest first by default
		 */
		public static final String SORT = qualify(BaseColumns._ID)+" ASC";
		/**
		 * Sort by timestamp, oldest first
		 */
		public static final String SORT_GROUP_CHAT = qualify(MessagesCol.TIMESTAMP)+" ASC";

		/**
		 * Converts SQLite's julianday for seven days before now into Unix milliseconds. It
		 * subtracts the Julian day number of the Unix epoch, 2440587.5, and multiplies by 86400000
		 * milliseconds per day. timestamp is unqualified and has to hold epoch milliseconds.
		 */
		public static final String SELECTION_LAST_WEEK = "timestamp> (julianday('now', '-7 day') - 2440587.5) * 86400000.0";

		public static final String qualify(String column) { return BaseTable.qualify(TABLE_NAME, column); }

		/**
		 * Takes two parameters: delivery id, then payload. Rows with a subsystem other than 10000
		 * count on delivery id alone. Rows with subsystem 10000 or a NULL subsystem count only
		 * when the payload also matches.
		 */
		public static final String SELECT_COUNT_FROM_DELIVERY_ID = "SELECT COUNT("+BaseColumns._ID+") FROM "+TABLE_NAME+" WHERE "+DELIVERY_ID+"=? AND ("+SUBSYSTEM+"<>10000 OR "+PAYLOAD+"=?)";
		
		/**
		 * Builds messages/contacts/<address>/accounts/<id> for one account. The overload below
		 * gives messages/contacts/<address> with no account segment.
		 */
		public static Uri buildMessagesForContactUri(String address, long accountId) { return CONTENT_CONTACTS_URI.buildUpon().appendPath(address).appendPath(Accounts.PATH).appendPath(String.valueOf(accountId)).build(); }
        public static Uri buildMessagesForContactUri(String address) { return CONTENT_URI.buildUpon().appendPath(Contacts.PATH).appendPath(address).build(); }
		/**
		 * Builds messages/<id> for a single row.
		 */
		public static Uri buildIdUri(long id) { return CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build(); }

		/**
		 * Trigger SQL that fires after any update of a messages row, not on insert. It sets
		 * keep_in_recents to 1 on the contact named by the row's new contact_id, so moving a
		 * message to another contact marks the new contact.
		 */
		private static String createRecentsUpdateTrigger() {
			return "CREATE TRIGGER "+Contacts.TABLE_NAME+"_"+ContactsCol.KEEP_IN_RECENTS+"_trigger AFTER UPDATE ON "+TABLE_NAME+" FOR EACH ROW BEGIN " +
					" UPDATE "+Contacts.TABLE_NAME+" SET "+ContactsCol.KEEP_IN_RECENTS+"=1 WHERE "+Contacts.TABLE_NAME+"."+BaseColumns._ID+"=NEW."+MessagesCol.CONTACT_ID+"; " +
					"END;";
		}
		private Messages() {}
	}

    /**
     * Defines the columns for messages table
     */
    public static interface MessagesCol {
        String ID = Messages.TABLE_NAME + "." + BaseColumns._ID + " AS " + BaseColumns._ID;
        String CONTACT_ID = "contact_id";
        /**
         * RecentsCol.MAX_TIMESTAMP aggregates this column and aliases the result back to
         * timestamp, so grouped rows expose their latest time under the same name.
         */
        String TIMESTAMP = "timestamp";
        String FLAGS = "flags";
        String DELIVERY_ID = "delivery_id";
        String IS_SENT = "is_sent";
        String IS_VIEWED = "is_viewed";
        String STATE = "state";
        String SUBSYSTEM = "subsystem";
        String PACKET_TYPE = "packet_type";
        String PAYLOAD = "payload";
        String META_DATA = "meta_data";
        String FILE_CATEGORY = "file_category";
        String PARSED = "parsed";
        String TX_PROFILE_ID = "tx_profile_id";
        String RX_PROFILE_ID = "rx_profile_id";
        String MESSAGE_EVENT_STATE = "message_event_state";
        /**
         * An alias, not a stored column, produced by UNREAD_COUNT and UNREAD_COUNT_SUB_QUERY.
         */
        String UNREAD_MESSAGE_COUNT = "unread_messages_count";

        interface FILE_PACKET_TYPE {
            int FILE = 1;
        }

        interface TEXT_PACKET_TYPE {
            int MESSAGE = 1;
            int COMMAND = 2;
            int ADMIN = 3;
        }

        class STATE_TYPE {
            public static final int RECEIVED = 0;
            public static final int SENDING = 1;
            public static final int SENT = 2;
            public static final int DELIVERED = 3;
            public static final int READ = 4;
            public static final int REJECTED = 5;
            public static final int DOWNLOADING = 6;
            public static final int DOWNLOADED = 7;
            public static final int FAILED = 8;

            /**
             * RECEIVED counts as in progress along with SENDING and DOWNLOADING.
             */
            public static boolean isFileInProgress(int state) {
                return state == RECEIVED || state == SENDING || state == DOWNLOADING;
            }

            /**
             * Complete covers DOWNLOADED, SENT, DELIVERED and READ. REJECTED is in none of the
             * three sets, so state 5 returns false from all three checks.
             */
            public static boolean isComplete(int state) {
                return state == DOWNLOADED || state == SENT || state == DELIVERED || state == READ;
            }

            public static boolean isFailed(int state) {
                return state == FAILED;
            }
        }
    }

    /**
     * Defines the table that stores time line events
     */
    public static final class Timeline extends BaseTable implements TimelineCol {
        static final String TABLE_NAME = "timeline";
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(TABLE_NAME).build();
        public static final String PATH = "timeline";
        /** Datatype for listing results of this table **/
        public static String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.mxit.account";
        /** Datatype of a row in this table **/
        public static String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.mxit.account";
        /**
         * Rows reference profiles by profile_id. unread defaults to 0, so only rows written with
         * unread 1 match UNREAD_SELECTION.
         */
        static final String[] CREATE = {
                "CREATE TABLE " + TABLE_NAME + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + PROFILE_ID + " INTEGER,"
                + EVENT_TYPE + " INTEGER,"
                + EVENT_ID + " TEXT,"
                + TIMESTAMP + " INTEGER,"
                + CLIENT_EVENT_ID + " INTEGER,"
                + PAYLOAD + " TEXT,"
                + UNREAD + " INTEGER DEFAULT 0,"
                + foreignKey(PROFILE_ID, Profiles.TABLE_NAME)+""
                + ");",
                // Indices
                createIndex(TABLE_NAME, PROFILE_ID)
        };
        public static final String qualify(String column) { return qualify(TABLE_NAME, column); }
        // Only include events of the current account's contacts or of its own profile
        public static final String SELECTION = "(contacts._id not null and contacts.account_id = (select account_id from current_account) and contacts.sub_type <> 83)"
                                                 + " or profiles._id = (select profile_id from accounts join current_account on accounts._id = current_account.account_id)";
        /**
         * The parentheses keep SELECTION's OR from binding to the unread test; without them,
         * own-profile events would match whether read or not. Like SELECTION, it needs contacts
         * and profiles in the query. Events from contacts with sub_type 83 are left out unless
         * they belong to the account's own profile.
         */
        public static final String UNREAD_SELECTION = UNREAD + " = 1 and (" + SELECTION + ")";

        /**
         * Newest events first.
         */
        public static final String TIMELINE_SORT = qualify(TIMESTAMP) + " DESC";

        /**
         * Builds timeline/<address>; only the address goes in the path, with no account id.
         */
        public static final Uri uriByAddressAccount(String address)
        { return CONTENT_URI.buildUpon().appendPath(address).build(); }
    }

    /**
     * ID reuses Accounts.ID, which is accounts._id AS _id. A projection on current_account joined
     * with accounts therefore exposes the account's id as _id.
     */
    public static interface CurrentAccountCol {
        // Use the same ID as accounts to join properly
        public static final String ID = Accounts.ID;

        /**
         * Holds an accounts._id. It is NULL in the default row created with the table until an
         * account is set.
         */
        public static final String ACCOUNT_ID = "account_id";
    }
    public static interface VoipAccountInfoCol {
        String ID = VoipAccountInfo.TABLE_NAME+"." + BaseColumns._ID + " AS "+BaseColumns._ID;

        String ACCOUNT_ID = "account_id";

        String USER_ID = "user_id";
        String DID = "did";
        String VOICEMAIL_PIN = "voice_mail_pin";
        String VOICEMAIL_EMAIL = "voice_mail_email";
        String DEVICE        = "device";
        String IMEI         ="imei";
        String IMSI         ="imsi";
        String CLIENT_IP    ="client_ip";
        String COUNTRY_CODE ="country_code";
        String OS           ="os";

        String SIP_PASSWORD = "sip_password";
        String SIP_ADDRESS  = "sip_address";
        String SIP_PORT     = "sip_port";

        String TURN_PASSWORD = "turn_password";
        String TURN_ADDRESS  = "turn_address";
        String TURN_PORT = "turn_port";

        String TTL = "ttl";
        String EXPIRY_TIMESTAMP = "expiry_timestamp";
        String VOIP_ACCOUNT_ID = "voip_account_id";
        String VOIP_ACCOUNT_VERSION = "voip_account_version";

    }
    public static interface AccountsCol {
        public static final String IS_GENERATED = "is_generated";
        public static final String IS_PASSWORD_GENERATED = "is_password_generated";
        public static final String MXIT_ID = "mxit_id";
        public static final String PASSWORD = "password";
        public static final String DISTRIBUTION_CODE = "distribution_code";
        public static final String PROFILE_ID = "profile_id";
        public static final String CLIENT_KEY = "client_key";
        public static final String SOCKET_CONNECTIONS = "socket_connections";
        public static final String LAST_ROSTER_UPDATE = "last_roster_update";
        public static final String LAST_PROFILE_UPDATE = "last_profile_update";
        /**
         * The only upper-case column name. SQLite treats column names case-insensitively, so otp
         * also resolves.
         */
        public static final String OTP = "OTP";
        public static final String OFFLINE_ERR_STATE = "offline_err_state";
        public static final String OFFLINE_ERR_MESSAGE = "offline_err_message";
        public static final String SESSION_STATE = "session_state";

        public static final String RES_URL = "res_url";
        public static final String DOTBOT_URL = "dotbot_url";
        public static final String VOIP_URL = "voip_url";

        /**
         * Not a stored column: the alias that Accounts.SELECT_IS_CURRENT produces.
         */
        public static final String IS_CURRENT = "is_current";
    }
    public static interface TimelineCol {
        /**
         * Calls Timeline.qualify, so reading this field first makes Timeline initialise.
         */
        public static final String ID = Timeline.qualify(BaseColumns._ID)+" AS "+BaseColumns._ID;

        public static final String PROFILE_ID = "profile_id";
        public static final String EVENT_TYPE = "event_type";
        public static final String EVENT_ID = "event_id";

        public static final String TIMESTAMP = "timestamp";
        public static final String CLIENT_EVENT_ID = "client_event_id";
        public static final String PAYLOAD = "payload";

        public static final String UNREAD = "unread";
    }
}
