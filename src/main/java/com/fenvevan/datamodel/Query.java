/*
 * Maps each query this code runs to an enum whose constants, in declaration order, are the SQL
 * projection expressions of its result columns. getProjection turns an enum into the String[]
 * projection by calling toString on each constant. Each constant's accessors then read the cursor
 * column at the constant's own ordinal, so a cursor must come from a query built with the same
 * enum's projection for the reads to line up. Most int and long accessors catch read failures and
 * return 0, while every string accessor lets exceptions through. Adding, removing or reordering
 * constants shifts every later column index, and this stays consistent only because projection and
 * reads derive from the same order.
 */
package com.fenvevan.datamodel;

import android.database.Cursor;

import com.fenvevan.comms.type.SessionState;

/**
 * Holds no state; it only groups the shared CursorAccess contract, the two generic helpers and one
 * nested enum per query.
 */
public class Query {

    // ============================================================

    public static interface CursorAccess {
        /**
         * Implementations read the column whose index equals the constant's ordinal, so the cursor
         * passed in must come from a query built with that enum's projection.
         */
        public abstract String getString(Cursor cursor);

        /**
         * Enums here differ on failure: most return 0 when the read throws, while Groups,
         * MakeFriendsInfo and VoipAccountsInfo let the exception propagate.
         */
        public abstract int getInt(Cursor cursor);
    }

    // ============================================================

    /**
     * Return an array of strings (column names) style, given an enumeration.
     */
    public static<T extends Enum<T>> String[] getProjection(Class<T> cls) {
        // getEnumConstants returns constants in declaration order, so result[i] is the entry for
        // the constant with ordinal i; for Backdrop this gives {"messages._id AS _id",
        // "timestamp", "state", "subsystem", "packet_type", "payload"}.
        String[] result = new String[cls.getEnumConstants().length];
        int i = 0;
        for (T e : cls.getEnumConstants()) {
            // Uses toString rather than name(), so each enum's override supplies the SQL text; an
            // enum without that override would project its Java constant names.
            result[i++] = e.toString();
        }
        return result;
    }

    /**
     * Return a string from a cursor, given an enumerated type
     */
    public static<T extends Enum<T>> String getString(Cursor c, T id) {
        // Nothing checks that the cursor was built from this enum's projection; with a mismatched
        // cursor the same ordinal simply points at another column.
        return c.getString(id.ordinal());
    }

    // ============================================================
    //
    // enumeration with query strings

    public static enum Accounts implements CursorAccess{
        /**
         * ID and IS_CURRENT take their text from UserContract constants; the remaining entries are
         * bare column names.
         */
        ID(UserContract.Accounts.ID),
        MXIT_ID("mxit_id"),
        PROFILE_ID("profile_id"),
        AVATAR_ID("avatar_id"),
        PASSWORD("password"),
        ADDRESS("address"),
        DISPLAY_NAME("display_name"),
        FLAGS("flags"),
        IS_CURRENT(UserContract.Accounts.SELECT_IS_CURRENT),
        IS_GENERATED("is_generated"),
        OFFLINE_ERROR_STATE("offline_err_state"),
        OFFLINE_ERR_MESSAGE("offline_err_message"),
        SESSION_STATE("session_state"),
        CLIENT_KEY("client_key"),
        RES_URL("res_url"),
        DOTBOT_URL("dotbot_url"),
        IS_PASSWORD_GENERATED("is_password_generated"),
        VOIP_URL("voip_url"),
        VOIP_ENABLED("voip_enabled");

        /**
         * The SQL projection expression, returned by toString and therefore placed into the
         * projection array.
         */
        private String name;

        private Accounts(String name) {
            this.name = name;
        }

        /**
         * Because of this override, printing or logging a constant shows its column expression,
         * not the constant name.
         */
        @Override
        public String toString() {
            return name;
        }

        /**
         * Saves callers from passing the class; the resulting array has 19 entries, ID at index 0
         * through VOIP_ENABLED at index 18.
         */
        public static String[] getProjection() {
            return Query.getProjection(Accounts.class);
        }

        public final int getInt(Cursor cursor) {
            // Any exception from the read is turned into 0, so a caller cannot tell a failed read
            // from a stored 0.
            try {
                return cursor.getInt(ordinal());
            } catch (Exception ex) {
                return 0;
            }
        }

        public final String getString(Cursor cursor) {
            // Unlike getInt there is no catch, so any exception from the cursor reaches the
            // caller.
            return cursor.getString(ordinal());
        }

        public final long getLong(Cursor cursor) {
            // Same 0 fallback as getInt, applied to 64-bit reads.
            try {
                return cursor.getLong(ordinal());
            } catch (Exception ex) {
                return (long) 0;
            }
        }

        public final boolean getBool(Cursor cursor) {
            // Only exactly 1 counts as true: 0, 2, -1 and a failed read (which getInt turns into
            // 0) all give false.
            return (getInt(cursor) == 1);
        }

        public final boolean getAccountLoginError(Cursor cursor) {
            // Always reads OFFLINE_ERROR_STATE whichever constant this is called on, so
            // ID.getAccountLoginError(c) and FLAGS.getAccountLoginError(c) agree; the read sits
            // outside the try, so a cursor exception still propagates.
            String sessionStr = OFFLINE_ERROR_STATE.getString(cursor);
            try {
                // Any exception from isFatal is mapped to false, so a state that cannot be judged
                // is reported as no login error.
                return SessionState.ConnectionOfflineState.isFatal(sessionStr);
            } catch(Exception ex) {
                return false;
            }
        }
    }

    // ===========================================================

    public static enum CurrentAccount implements CursorAccess {
        /**
         * The column set is wider than Accounts, so shared columns get different ordinals: ADDRESS
         * is index 5 in Accounts but index 10 here, and a cursor built from one projection cannot
         * be read through the other.
         */
        ID(UserContract.Accounts.ID),
        MXIT_ID("mxit_id"),
        PROFILE_ID("profile_id"),
        PASSWORD("password"),
        DISTRIBUTION_CODE("distribution_code"),
        CLIENT_KEY("client_key"),
        SOCKET_CONNECTIONS("socket_connections"),
        LAST_ROSTER_UPDATE("last_roster_update"),
        LAST_PROFILE_UPDATE("last_profile_update"),
        ABOUT_ME("about_me"),
        ADDRESS("address"),
        DISPLAY_NAME("display_name"),
        STATUS("status"),
        AVATAR_ID("avatar_id"),
        COVER_IMAGE_ID("cover_image_id"),
        BIRTHDATE("birthdate"),
        GENDER("gender"),
        FIRST_NAME("first_name"),
        LAST_NAME("last_name"),
        EMAIL("email"),
        FLAGS("flags"),
        PRESENCE("presence"),
        MOOD("mood"),
        WHERE_AM_I("whereami"),
        MOBILE_NUMBER("mobile_number"),
        RELATIONSHIP("relationship"),
        COUNTRY("country"),
        OTP("OTP"),
        IS_GENERATED("is_generated"),
        IS_PASSWORD_GENERATED("is_password_generated"),
        RES_URL("res_url"),
        DOTBOT_URL("dotbot_url"),
        /**
         * Named OFFLINE_ERR_STATE here and OFFLINE_ERROR_STATE in Accounts; both project
         * offline_err_state.
         */
        OFFLINE_ERR_STATE("offline_err_state"),
        OFFLINE_ERR_MESSAGE("offline_err_message"),
        SESSION_STATE("session_state"),
        VOIP_DID("voip_did"),
        VOIP_URL("voip_url"),
        VOIP_ENABLED("voip_enabled");

        private String name;

        private CurrentAccount(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public static String[] getProjection() {
            return Query.getProjection(CurrentAccount.class);
        }

        /**
         * This enum has no getBool, so flag-like columns such as IS_GENERATED are read here as raw
         * ints, with 0 on failure.
         */
        public final int getInt(Cursor cursor) {
            try {
                return cursor.getInt(ordinal());
            } catch (Exception ex) {
                return 0;
            }
        }

        public final String getString(Cursor cursor) {
            return cursor.getString(ordinal());
        }

        /**
         * Suits columns such as LAST_ROSTER_UPDATE that need a 64-bit read; a failed read gives 0.
         */
        public final long getLong(Cursor cursor) {
            try {
                return cursor.getLong(ordinal());
            } catch (Exception ex) {
                return (long) 0;
            }
        }
    }

    // ===========================================================

    public static enum Contacts implements CursorAccess {
        /**
         * Entries built with UserContract.Contacts.qualify go through that helper, while the
         * others are bare names that must be unambiguous in whatever join the query uses.
         */
        ID(UserContract.Contacts.ID),
        /**
         * VIEW_TYPE passes 0 to viewTypeColumn, as Recents and Profiles do, whereas PhoneBook
         * passes 1 and SectionHeading passes 2.
         */
        VIEW_TYPE(UserContract.Contacts.viewTypeColumn(0)),
        /**
         * NAME projects the UserContract expression but reports contact_name from colName(), so
         * projection text and plain column name differ for this constant.
         */
        NAME(UserContract.Contacts.NAME, "contact_name"),
        TYPE("contact_type"),
        DELETED(UserContract.Contacts.qualify("deleted")),
        SUB_TYPE("sub_type"),
        CONTACT_FLAGS(UserContract.Contacts.qualify("flags")),
        PRESENCE("presence"),
        MOOD("mood"),
        STATUS("status"),
        IS_REACHABLE("is_reachable"),
        INVITE_STATUS("invite_status"),
        AVATAR_ID("avatar_id"),
        COVER_IMAGE_ID("cover_image_id"),
        ADDRESS("address"),
        DISPLAY_NAME("display_name"),

        GROUP("contact_group"),
        /**
         * Like NAME, this uses the two-argument constructor: the projection comes from
         * UserContract.RecentsCol, and colName() gives unread_messages_count.
         */
        UNREAD_MESSAGES_COUNT(UserContract.RecentsCol.UNREAD_MESSAGES_COUNT, "unread_messages_count"),
        VIEWED("viewed"),
        MUTED("muted"),
        VOIP_DID("voip_did"),
        VOIP_ENABLED("voip_enabled");

        private String name;
        /**
         * Equals name unless the two-argument constructor was used; toString gives the projection
         * text and colName() gives this.
         */
        private String colName;

        private Contacts(String name) {
            this.name = name;
            colName = name;
        }

        private Contacts(String name, String col) {
            this.name = name;
            colName = col;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * For example, NAME yields contact_name and UNREAD_MESSAGES_COUNT yields
         * unread_messages_count, while every other constant yields the same text as toString.
         */
        public String colName() {
            return colName;
        }

        public static String[] getProjection() {
            return Query.getProjection(Contacts.class);
        }

        public final String getString(Cursor cursor) {
            return cursor.getString(ordinal());
        }

        public final int getInt(Cursor cursor) {
            try {
                return cursor.getInt(ordinal());
            } catch (Exception ex) {
                return 0;
            }
        }

        /**
         * All three numeric readers use the ordinal, so they depend on the same column order as
         * getProjection.
         */
        public final long getLong(Cursor cursor) {
            try {
                return cursor.getLong(ordinal());
            } catch (Exception ex) {
                return (long) 0;
            }
        }

        // The sub type is stored as its numeric character code; falls back to 'N'.
        public char getSubType(Cursor cursor) {
            // Reads SUB_TYPE whichever constant this is invoked on, and the read is outside the
            // try, so cursor exceptions propagate.
            String typeStr = SUB_TYPE.getString(cursor);
            try {
                // parseInt followed by a narrowing cast: "65" gives 'A', and "65601" wraps to 65
                // (65601 - 65536) and also gives 'A'; a null or non-numeric string throws and
                // falls to the catch.
                return (char) Integer.parseInt(typeStr);
            } catch (Exception ex) {
                return 'N';
            }
        }
    }

    // ===========================================================

    public static enum Timeline implements CursorAccess {
        /**
         * The projection has both a timeline _id and CONTACT_ID; the alias keeps the result column
         * named _id while picking the timeline row's id for it.
         */
        ID("timeline._id AS _id"),
        CONTACT_ID(UserContract.Contacts.qualify("_id")),
        EVENT_ID("event_id"),
        EVENT_TYPE("event_type"),
        PAYLOAD("payload"),
        TIMESTAMP("timestamp"),
        CLIENT_EVENT_ID("client_event_id"),
        UNREAD("unread"),
        AVATAR_ID("avatar_id"),
        COVER_IMAGE_ID("cover_image_id"),
        ADDRESS("address"),
        DISPLAY_NAME("display_name"),

        /**
         * NAME here comes from UserContract.Profiles.NAME and there is no separate colName, unlike
         * Contacts.
         */
        NAME(UserContract.Profiles.NAME),
        CONTACT_FLAGS(UserContract.Contacts.qualify("flags")),

        /**
         * SUB_TYPE is qualified here but bare in Contacts, so the two enums project it
         * differently.
         */
        SUB_TYPE(UserContract.Contacts.qualify("sub_type"));

        private String name;

        private Timeline(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * The array has 15 entries, ID at index 0 through SUB_TYPE at index 14.
         */
        public static String[] getProjection() {
            return Query.getProjection(Timeline.class);
        }

        public final String getString(Cursor cursor) {
            return cursor.getString(ordinal());
        }

        public final int getInt(Cursor cursor) {
            try {
                return cursor.getInt(ordinal());
            } catch (Exception ex) {
                return 0;
            }
        }

        public final long getLong(Cursor cursor) {
            try {
                return cursor.getLong(ordinal());
            } catch (Exception ex) {
                return (long) 0;
            }
        }
    }

    // ============================================================

    public static enum Recents implements CursorAccess {
        /**
         * Read positionally like the others: ID is index 0, TIMESTAMP index 21 and
         * UNREAD_MESSAGES_COUNT index 23, so inserting a constant above them moves all three.
         */
        ID(UserContract.Contacts.ID),
        VIEW_TYPE(UserContract.Contacts.viewTypeColumn(0)),
        NAME(UserContract.Contacts.RECENT_NAME),
        /**
         * Profile-related columns go through UserContract.Contacts.Profile.qualify, while SUB_TYPE
         * and the message columns below stay bare.
         */
        TYPE(UserContract.Contacts.Profile.qualify("contact_type")),
        SUB_TYPE("sub_type"),
        CONTACT_FLAGS(UserContract.Contacts.qualify("flags")),
        PRESENCE(UserContract.Contacts.Profile.qualify("presence")),
        MOOD(UserContract.Contacts.Profile.qualify("mood")),
        STATUS(UserContract.Contacts.Profile.qualify("status")),
        INVITE_STATUS(UserContract.Contacts.Profile.qualify("invite_status")),
        IS_REACHABLE(UserContract.Contacts.Profile.qualify("is_reachable")),
        AVATAR_ID(UserContract.Contacts.Profile.qualify("avatar_id")),
        ADDRESS(UserContract.Contacts.Profile.qualify("address")),
        DISPLAY_NAME(UserContract.Contacts.Profile.qualify("display_name")),

        DELIVERY_ID("delivery_id"),
        SUBSYSTEM("subsystem"),
        PACKET_TYPE("packet_type"),
        FILE_CATEGORY("file_category"),
        PAYLOAD("payload"),
        PARSED("parsed"),

        MESSAGE_ID(UserContract.RecentsCol.MESSAGE_ID),
        /**
         * MAX is an SQL aggregate, so this entry yields the greatest timestamp in each group the
         * query forms; the AS alias keeps the cursor column named timestamp.
         */
        TIMESTAMP("MAX(timestamp) AS timestamp"),
        MESSAGE_EVENT_STATE("message_event_state"),
        UNREAD_MESSAGES_COUNT(UserContract.RecentsCol.UNREAD_MESSAGES_COUNT),

        /**
         * The TX_ and RX_ pairs take address from two differently qualified profile sources,
         * TxProfile and RxProfile, so the same column name can appear twice in one projection.
         */
        TX_NAME(UserContract.Profiles.TX_NAME),
        TX_ADDRESS(UserContract.Messages.TxProfile.qualify("address")),

        RX_NAME(UserContract.Profiles.RX_NAME),
        RX_ADDRESS(UserContract.Messages.RxProfile.qualify("address")),

        VOIP_DID(UserContract.Contacts.Profile.qualify("voip_did")),
        VOIP_ENABLED(UserContract.Contacts.Profile.qualify("voip_enabled"));

        private String name;

        private Recents(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public static String[] getProjection() {
            return Query.getProjection(Recents.class);
        }

        public final String getString(Cursor cursor) {
            return cursor.getString(ordinal());
        }

        public final int getInt(Cursor cursor) {
            try {
                return cursor.getInt(ordinal());
            } catch (Exception ex) {
                return 0;
            }
        }

        /**
         * Suits TIMESTAMP and the id columns, which may exceed int range; a failed read gives 0.
         */
        public final long getLong(Cursor cursor) {
            try {
                return cursor.getLong(ordinal());
            } catch (Exception ex) {
                return (long) 0;
            }
        }
    }

    // ============================================================

    public static enum UnreadMessages implements CursorAccess {
        /**
         * Six columns in all; the count is the last, at index 5.
         */
        ID(UserContract.Contacts.ID),
        ADDRESS(UserContract.Contacts.Profile.qualify("address")),
        TYPE(UserContract.Contacts.Profile.qualify("contact_type")),
        CONTACT_FLAGS(UserContract.Contacts.qualify("flags")),
        SUBTYPE(UserContract.Contacts.qualify("sub_type")),
        /**
         * COUNT(*) counts the rows in each group of the query; getInt on this constant returns
         * that count, or 0 if the read throws.
         */
        UNREAD_MESSAGES_COUNT("COUNT(*) AS unread_messages_count");

        private String name;

        private UnreadMessages(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public static String[] getProjection() {
            return Query.getProjection(UnreadMessages.class);
        }

        public final String getString(Cursor cursor) {
            return cursor.getString(ordinal());
        }

        public final int getInt(Cursor cursor) {
            try {
                return cursor.getInt(ordinal());
            } catch (Exception ex) {
                return 0;
            }
        }

        public final long getLong(Cursor cursor) {
            try {
                return cursor.getLong(ordinal());
            } catch (Exception ex) {
                return (long) 0;
            }
        }
    }

    // ============================================================

    public static enum Messages implements CursorAccess {
        /**
         * Aliased from messages._id so the result column is still called _id when joined tables
         * carry their own _id.
         */
        ID("messages._id AS _id"),
        TIMESTAMP("timestamp"),
        DELIVERY_ID("delivery_id"),
        IS_SENT("is_sent"),
        IS_VIEWED("is_viewed"),
        STATE("state"),

        SUBSYSTEM("subsystem"),
        PACKET_TYPE("packet_type"),
        FILE_CATEGORY("file_category"),
        PAYLOAD("payload"),
        PARSED("parsed"),
        MESSAGE_EVENT_STATE("message_event_state"),

        /**
         * FLAGS is qualified through UserContract.Messages, and the TX_ and RX_ entries through
         * TxProfile and RxProfile, keeping each source's columns apart in the projection.
         */
        FLAGS(UserContract.Messages.qualify("flags")),
        TX_ADDRESS(UserContract.Messages.TxProfile.qualify("address")),
        TX_AVATAR_ID(UserContract.Messages.TxProfile.qualify("avatar_id")),
        TX_CONTACT_TYPE(UserContract.Messages.TxProfile.qualify("contact_type")),
        TX_COVER_IMAGE_ID(UserContract.Messages.TxProfile.qualify("cover_image_id")),
        TX_NAME(UserContract.Profiles.TX_NAME),
        TX_STATUS(UserContract.Messages.TxProfile.qualify("status")),
        RX_NAME(UserContract.Profiles.RX_NAME),
        RX_ADDRESS(UserContract.Messages.RxProfile.qualify("address"));

        private String name;

        private Messages(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public static String[] getProjection() {
            return Query.getProjection(Messages.class);
        }

        public final String getString(Cursor cursor) {
            return cursor.getString(ordinal());
        }

        public final int getInt(Cursor cursor) {
            try {
                return cursor.getInt(ordinal());
            } catch (Exception ex) {
                return 0;
            }
        }

        /**
         * With this projection, getLong on TIMESTAMP reads index 1; a failed read gives 0.
         */
        public final long getLong(Cursor cursor) {
            try {
                return cursor.getLong(ordinal());
            } catch (Exception ex) {
                return (long) 0;
            }
        }

    }

    // ============================================================

    public static enum Backdrop implements CursorAccess {
        /**
         * A six-column subset of the message columns with the same ID alias as Messages.
         */
        ID("messages._id AS _id"),
        TIMESTAMP("timestamp"),
        STATE("state"),

        SUBSYSTEM("subsystem"),
        PACKET_TYPE("packet_type"),
        PAYLOAD("payload");

        private String name;

        private Backdrop(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public static String[] getProjection() {
            return Query.getProjection(Backdrop.class);
        }

        public final String getString(Cursor cursor) {
            return cursor.getString(ordinal());
        }

        /**
         * Backdrop has no getLong, so TIMESTAMP can be read here only through getInt or getString.
         */
        public final int getInt(Cursor cursor) {
            try {
                return cursor.getInt(ordinal());
            } catch (Exception ex) {
                return 0;
            }
        }

    }

    // ============================================================

    public static enum Profiles implements CursorAccess {

        /**
         * The ID alias is taken from profiles._id here, but VIEW_TYPE uses the same
         * viewTypeColumn(0) as Contacts.
         */
        ID("profiles._id AS _id"),
        VIEW_TYPE(UserContract.Contacts.viewTypeColumn(0)),
        /**
         * As in Contacts, NAME splits projection text from colName(), which gives contact_name.
         */
        NAME(UserContract.Profiles.NAME, "contact_name"),
        DISPLAY_NAME("display_name"),
        CONTACT_TYPE("contact_type"),
        ADDRESS("address"),
        PRESENCE("presence"),
        PRESENCE_FLAGS("presence_flags"),
        IS_REACHABLE("is_reachable"),
        MOOD("mood"),
        AVATAR_ID("avatar_id"),
        COVER_IMAGE_ID("cover_image_id"),
        STATUS("status"),
        FIRST_NAME("first_name"),
        LAST_NAME("last_name"),
        BIRTHDATE("birthdate"),
        ABOUT_ME("about_me"),
        GENDER("gender"),
        RELATIONSHIP("relationship"),
        LAST_ONLINE("last_online"),
        WHERE_AM_I("whereami"),
        FLAGS("flags"),
        EMAIL("email"),
        MOBILE_NUMBER("mobile_number"),
        LAST_MODIFIED("last_modified"),
        TYPING_STATE("typing_state"),
        VOIP_DID("voip_did"),
        VOIP_ENABLED("voip_enabled");

        private String name;
        private String colName;

        private Profiles(String name) {
            this.name = name;
            this.colName = name;
        }

        private Profiles(String name, String col) {
            this.name = name;
            this.colName = col;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Returns contact_name for NAME and the same text as toString for every other constant.
         */
        public String colName() {
            return colName;
        }

        public static String[] getProjection() {
            return Query.getProjection(Profiles.class);
        }

        public final String getString(Cursor cursor) {
            return cursor.getString(ordinal());
        }

        public final int getInt(Cursor cursor) {
            try {
                return cursor.getInt(ordinal());
            } catch (Exception ex) {
                return 0;
            }
        }

        public final long getLong(Cursor cursor) {
            try {
                return cursor.getLong(ordinal());
            } catch (Exception ex) {
                return (long) 0;
            }
        }

    }

    // ===========================================================

    public static enum Groups implements CursorAccess {

        /**
         * CONTACT_ entries come through Contacts.Profile.qualify, MEMBER_CONTACT_ID and
         * MEMBER_PROFILE_ID through Groups.qualify, and the other MEMBER_ entries through
         * Profiles.qualify, so columns with the same name stay distinct.
         */
        ID("groups._id AS _id"),
        CONTACT_ADDRESS(UserContract.Contacts.Profile.qualify("address")),
        CONTACT_DISPLAY_NAME(UserContract.Contacts.Profile.qualify("display_name")),
        MEMBER_CONTACT_ID(UserContract.Groups.qualify("contact_id")),
        MEMBER_PROFILE_ID(UserContract.Groups.qualify("profile_id")),
        MEMBER_ADDRESS(UserContract.Profiles.qualify("address")),
        MEMBER_AVATAR_ID(UserContract.Profiles.qualify("avatar_id")),
        MEMBER_COVER_IMAGE_ID(UserContract.Profiles.qualify("cover_image_id")),
        MEMBER_DISPLAY_NAME(UserContract.Profiles.qualify("display_name"));

        private String name;

        private Groups(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public static String[] getProjection() {
            return Query.getProjection(Groups.class);
        }

        public String getString(Cursor cursor) {
            return cursor.getString(ordinal());
        }

        public int getInt(Cursor cursor) {
            // No catch here, unlike most enums in this class: an exception from the cursor
            // propagates instead of becoming 0.
            return cursor.getInt(ordinal());
        }
    }

    // ===========================================================

    public static enum MakeFriendsInfo implements CursorAccess {

        /**
         * Three columns: the aliased id, then ABOUT_ME and CHECKPOINT, both qualified by
         * UserContract.MakeFriendsInfo.
         */
        ID("make_friends_info._id AS _id"),
        ABOUT_ME(UserContract.MakeFriendsInfo.qualify("about_me")),
        CHECKPOINT(UserContract.MakeFriendsInfo.qualify("checkpoint"));

        private String name;

        private MakeFriendsInfo(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public static String[] getProjection() {
            return Query.getProjection(MakeFriendsInfo.class);
        }

        public String getString(Cursor cursor) {
            return cursor.getString(ordinal());
        }

        public int getInt(Cursor cursor) {
            // Like Groups, this lets cursor exceptions propagate rather than returning 0.
            return cursor.getInt(ordinal());
        }
    }

    // ===========================================================

    public static enum VoipAccountsInfo implements CursorAccess {

        ID("voip_account_info._id AS _id"),
        /**
         * Apart from the aliased ID, USER_ID is the only entry not built with
         * UserContract.VoipAccountInfo.qualify.
         */
        USER_ID("user_id"),
        DID(UserContract.VoipAccountInfo.qualify("did")),
        VOICE_MAIL_PIN(UserContract.VoipAccountInfo.qualify("voice_mail_pin")),
        VOICE_MAIL_EMAIL(UserContract.VoipAccountInfo.qualify("voice_mail_email")),
        DEVICE(UserContract.VoipAccountInfo.qualify("device")),
        IMEI(UserContract.VoipAccountInfo.qualify("imei")),
        IMSI(UserContract.VoipAccountInfo.qualify("imsi")),
        CLIENT_IP(UserContract.VoipAccountInfo.qualify("client_ip")),
        COUNTRY_CODE(UserContract.VoipAccountInfo.qualify("country_code")),
        OS(UserContract.VoipAccountInfo.qualify("os")),
        SIP_PASSWORD(UserContract.VoipAccountInfo.qualify("sip_password")),
        SIP_ADDRESS(UserContract.VoipAccountInfo.qualify("sip_address")),
        SIP_PORT(UserContract.VoipAccountInfo.qualify("sip_port")),
        TURN_PASSWORD(UserContract.VoipAccountInfo.qualify("turn_password")),
        TURN_ADDRESS(UserContract.VoipAccountInfo.qualify("turn_address")),
        TURN_PORT(UserContract.VoipAccountInfo.qualify("turn_port")),
        TTL(UserContract.VoipAccountInfo.qualify("ttl")),
        EXPIRY_TIMESTAMP(UserContract.VoipAccountInfo.qualify("expiry_timestamp")),
        VOIP_ACCOUNT_ID(UserContract.VoipAccountInfo.qualify("voip_account_id")),
        VOIP_ACCOUNT_VERSION(UserContract.VoipAccountInfo.qualify("voip_account_version"));

        private String name;

        private VoipAccountsInfo(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public static String[] getProjection() {
            return Query.getProjection(VoipAccountsInfo.class);
        }

        public String getString(Cursor cursor) {
            return cursor.getString(ordinal());
        }

        public int getInt(Cursor cursor) {
            // No getLong and no catch: values such as EXPIRY_TIMESTAMP are read as ints here, and
            // a failing read throws to the caller.
            return cursor.getInt(ordinal());
        }

    }

    public static enum ChatCards implements CursorAccess {

        ID("chat_cards._id AS _id"),
        COMMAND("command"),
        NAME("name"),
        DESCRIPTION("description"),
        HINT("hint"),
        THUMBNAIL("thumbnail"),
        EXPECT_PARAMS("expect_params"),
        EXPECT_SEARCH("expect_search"),
        LAST_USED("last_used"),
        LAST_ADDED_TO_RECENTS("last_added_to_recents");

        private String name;

        private ChatCards(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * colName() returns the same text as toString, so for ID it is the full aliased
         * expression, not a bare column name.
         */
        public String colName() {
            return name;
        }

        public static String[] getProjection() {
            return Query.getProjection(ChatCards.class);
        }

        public final String getString(Cursor cursor) {
            return cursor.getString(ordinal());
        }

        public final int getInt(Cursor cursor) {
            try {
                return cursor.getInt(ordinal());
            } catch (Exception ex) {
                return 0;
            }
        }

        /**
         * True only for an int of exactly 1; a failed read becomes 0 and so false.
         */
        public final boolean getBool(Cursor cursor) {
            return (getInt(cursor) == 1);
        }

    }

    // ===========================================================

    public static enum Emoticons implements Query.CursorAccess {

        /**
         * Emoticons has only getString and getInt, so FRAME_COUNT_W, FRAME_COUNT_H, FRAME_TIME and
         * LAST_USED come back as ints, 0 on failure.
         */
        ID("emoticons._id AS _id"),
        CODE("code"),
        NAME("name"),
        FILENAME("filename"),
        TYPE("type"),
        POSITION("position"),
        CATEGORY("category"),
        FRAME_COUNT_W("frame_count_w"),
        FRAME_COUNT_H("frame_count_h"),
        FRAME_TIME("frame_time"),
        LAST_USED("last_used");

        private String name;

        private Emoticons(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public static String[] getProjection() {
            return Query.getProjection(Emoticons.class);
        }

        public final String getString(Cursor cursor) {
            return cursor.getString(ordinal());
        }

        public final int getInt(Cursor cursor) {
            try {
                return cursor.getInt(ordinal());
            } catch (Exception ex) {
                return 0;
            }
        }
    }

    // ===========================================================

    public static enum PhoneBook implements CursorAccess {
        // Phone book ids are offset so they do not collide with contact ids.
        ID("phone_book._id + 1000000 AS _id"),
        /**
         * VIEW_TYPE passes 1 here, where Contacts, Recents and Profiles pass 0 and SectionHeading
         * passes 2.
         */
        VIEW_TYPE(UserContract.Contacts.viewTypeColumn(1)),
        NAME("display_name"),
        LOOKUP_KEY("lookup"),
        VALUE_TYPE("value_type"),
        VALUE("value"),
        DELETED("deleted"),
        STATE("state");

        private String name;

        private PhoneBook(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Returns the projection text, so for ID it is the full offset expression rather than a
         * column name.
         */
        public String colName() {
            return name;
        }

        /**
         * The first entry is the offset id expression, so a phone_book row with _id 42 comes back
         * with _id 1000042.
         */
        public static String[] getProjection() {
            return Query.getProjection(PhoneBook.class);
        }

        public final String getString(Cursor cursor) {
            return cursor.getString(ordinal());
        }

        public final int getInt(Cursor cursor) {
            try {
                return cursor.getInt(ordinal());
            } catch (Exception ex) {
                return 0;
            }
        }

        public final long getLong(Cursor cursor) {
            try {
                return cursor.getLong(ordinal());
            } catch (Exception ex) {
                return (long) 0;
            }
        }

        /**
         * True only for exactly 1, e.g. a DELETED value of 1; any other value or a failed read
         * gives false.
         */
        public final boolean getBool(Cursor cursor) {
            return (getInt(cursor) == 1);
        }
    }

    public static enum SectionHeading implements CursorAccess {
        /**
         * ID projects a bare _id, with no table prefix and no offset, unlike PhoneBook.
         */
        ID("_id"),
        VIEW_TYPE(UserContract.Contacts.viewTypeColumn(2)),
        NAME("name"),
        DISPLAY_MODE("display_mode");

        private String name;

        private SectionHeading(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public String colName() {
            return name;
        }

        public static String[] getProjection() {
            // This returns SectionHeading's own projection. Reads through these constants then
            // use SectionHeading ordinals against SectionHeading's column order.
            return Query.getProjection(SectionHeading.class);
        }

        public final String getString(Cursor cursor) {
            return cursor.getString(ordinal());
        }

        public final int getInt(Cursor cursor) {
            try {
                return cursor.getInt(ordinal());
            } catch (Exception ex) {
                return 0;
            }
        }

        public final long getLong(Cursor cursor) {
            try {
                return cursor.getLong(ordinal());
            } catch (Exception ex) {
                return (long) 0;
            }
        }

        /**
         * Same rule as the other getBool readers: only an int of exactly 1 is true, and a failed
         * read counts as false.
         */
        public final boolean getBool(Cursor cursor) {
            return (getInt(cursor) == 1);
        }
    }
}
